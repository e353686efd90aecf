/*
 * Estimates a walking step frequency from three axes of sampled motion data. GetWalkFrequency
 * wraps each 256-sample axis as complex numbers and runs the in-place radix-2 CalculateFFT on
 * each. It then uses GetMaxPeak and IsPeak to find peaks in bins 1 to 10: the Y-axis peak sets the
 * answer, the Z axis must peak at that bin give or take one, and the X axis must peak near half of
 * it. The nested Complex class supplies the arithmetic the transform uses, each operation
 * returning a new object, plus conversions between real and complex arrays.
 */
package com.telveza.vrhouse.capture;

import android.util.Log;

/* 快速傅里叶变换类
 * 可选是否计算反转换
 * 支持复数的各种运算 */
public class FFT {
    /**
     * CalculateFFT transforms only the largest power of two that fits, so keeping this a power of
     * two means all 256 samples are used.
     */
    public final static int FFT_WINDOW_SIZE = 256; //window size needs to be the power of 2
    static final int SAMPLING_RATE = 100;
    /**
     * 100 / 256 = 0.390625 Hz per bin, so bin i stands for i times that frequency; bin 5 is about
     * 1.95 Hz.
     */
    static final float FREQUENCY_BIN_SIZE = (float) SAMPLING_RATE / FFT_WINDOW_SIZE;
    /**
     * 40 and 240 per minute expressed in hertz: about 0.667 and 4.0.
     */
    final static float FREQUENCY_WALK_MIN = (float) 40.0 / 60;
    final static float FREQUENCY_WALK_MAX = (float) 240.0 / 60;

    /**
     * (int)(0.667 / 0.390625) = 1 and (int)(4.0 / 0.390625) = 10, the same 1 to 10 bin range the
     * peak helpers hard-code.
     */
    static final int FREQUENCY_BIN_MIN = (int) (FREQUENCY_WALK_MIN / FREQUENCY_BIN_SIZE);
    static final int FREQUENCY_BIN_MAX = (int) (FREQUENCY_WALK_MAX / FREQUENCY_BIN_SIZE);

    /*原地求解fft并返回输入数组，若inverse为true则为反变换*/
    public static Complex[] CalculateFFT(Complex[] fftInput, boolean inverse){
        // Number of radix-2 stages, the floor of log2 of the length; 256 gives 8. Elements past
        // the largest power of two are left untouched, including by the normalisation.
        int fftPointSeries = (int) (Math.log(fftInput.length) / Math.log(2));

        //fftSize is the largest power of 2 that is <= fftInput.length
        int pointFftSize = 1;
        for (int i = 0; i < fftPointSeries; i++) {
            pointFftSize *= 2;
        }
        int pointFftSize2 = pointFftSize >> 1;
        int FftPointSeries2;
        FftPointSeries2 = 0;
        // FftPointSeries2 holds the bit reversal of i. A pair is swapped only when i is the
        // smaller index, so no pair is swapped back, and the inner while adds one to the reversed
        // counter by clearing set high bits and setting the next one. For 8 points the order
        // becomes 0,4,2,6,1,5,3,7; the last index is its own reversal and is skipped.
        for (int i = 0; i < pointFftSize - 1; i++) { //按位置换
            if (i < FftPointSeries2) {
                Complex temp = fftInput[FftPointSeries2];
                fftInput[FftPointSeries2] = fftInput[i];
                fftInput[i] = temp;
            }
            int k = pointFftSize2;
            while (k <= FftPointSeries2) {
                FftPointSeries2 -= k;
                k >>= 1;
            }
            FftPointSeries2 += k;
        }
        // Twiddle step for the current stage, starting at -1, the half-turn root used by the
        // width-2 butterflies; it is updated in place after each stage.
        Complex WB = new Complex(-1, 0);
        Complex WK;
        Complex WKmWF;
        int mWidth = 1;
        int mWidthMul = 1;
        // Stage i merges blocks of mWidthMul into blocks of mWidth = 2 * mWidthMul; WK runs
        // through the powers of WB, one power for each offset k inside a block.
        for (int i = 0; i < fftPointSeries; i++) {
            mWidth = mWidthMul << 1;
            WK = new Complex(1, 0);
            for (int k = 0; k < mWidthMul; k++) {
                for (int n = k; n < pointFftSize; n += mWidth) {
                    int pPlacement = n + mWidthMul;

                    // Butterfly: the twiddle-scaled lower input is subtracted from and added to
                    // the upper input; the difference is stored before fftInput[n] is overwritten
                    // because both results need its old value.
                    WKmWF = Complex.multiply(WK,fftInput[pPlacement]) ;
                    fftInput[pPlacement] = Complex.substract(fftInput[n], WKmWF);
                    fftInput[n] = Complex.add(WKmWF, fftInput[n]);
                }
                WK = Complex.multiply(WK, WB);
            }
            // Half-angle step: img is computed before real because both formulas need the old real
            // part. From (-1, 0) this gives (0, 1), negated to (0, -1) for the forward transform,
            // the quarter-turn root for width 4.
            WB.img = Math.sqrt((1 - WB.real) / 2);
            WB.real = Math.sqrt((1 + WB.real) / 2);
            // Only the sign of the imaginary part differs between directions; the first stage's -1
            // is the same either way.
            if (!inverse)
                WB.img = -WB.img;
            mWidthMul = mWidth;
        }
        //正变换时除以点数归一化
        if (!inverse)
            for (int i = 0;  i < pointFftSize; i++) {
                // The forward transform divides by the size, so the inverse needs no scaling; with
                // 256 points each output is a sum over 256 inputs divided by 256.
                fftInput[i] = Complex.multiply(fftInput[i], 1.0 / pointFftSize);
            }
        return fftInput;
    }

    /**
     * Mean of the magnitudes of bins 1 to 10, then the variance of those magnitudes after dividing
     * each by the strongest peak's magnitude. It indexes with GetMaxPeak's result, so at least one
     * bin in that range must pass IsPeak.
     */
    private static double GetNormalizedVariance(Complex[] fftResult) {
        int frequencyBinMaxValueIndex = GetMaxPeak(fftResult);

        double mean = 0;
        for (int i = 1; i <= 10; ++i) {
            mean += fftResult[i].magnitude();
        }
        mean /= 10;
        double maxPower = fftResult[frequencyBinMaxValueIndex].magnitude();
        double normalizedMean = mean / maxPower;
        double sum = 0;
        for (int i = 1; i <= 10; ++i) {
            double var = fftResult[i].magnitude()/maxPower - normalizedMean;
            sum += var * var;
        }
        return sum / 10;
    }

    /**
     * Bin 0, the constant component, is left out; the array needs at least 11 elements.
     */
    private static double GetAverageMagnitude(Complex[] fftResult) {
        double averageMagnitude = 0;
        for (int i = 1; i <= 10; ++i) {
            averageMagnitude += fftResult[i].magnitude();
        }
        averageMagnitude /= 10;
        return  averageMagnitude;
    }

    /**
     * Returns the index of the strongest bin in 1 to 10 that IsPeak accepts, or -1 if none; on
     * equal magnitudes the lower index is kept because the comparison is strict.
     */
    private static int GetMaxPeak (Complex[] fftResult) {
        int maxPeak = -1;
        for (int i = 1; i <= 10; ++ i){
            if (!IsPeak(fftResult, i)) continue;
            if (maxPeak < 0 || fftResult[maxPeak].magnitude() < fftResult[i].magnitude()) {
                maxPeak = i;
            }
        }
        return maxPeak;
    }

    /**
     * First peak from startIndex up to bin 10, or -1 when startIndex is below 1 or no bin
     * qualifies.
     */
    private static int GetPeak(Complex[] fftResult, int startIndex) {
        if (startIndex < 1) return -1;
        for (int i = startIndex; i <= 10; ++i){
            if (IsPeak(fftResult, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A bin is a peak when it is at least the average of bins 1 to 10 and stands at least 1.5
     * times above the valley on each side. Example with bins 1 to 4 at 2, 5, 3, 4: for bin 2 the
     * left walk stops at bin 1, so there is no left test; the right walk stops at the valley, bin
     * 3, and 5 is not below 3 * 1.5 = 4.5, so bin 2 passes if 5 reaches the average.
     */
    private static boolean IsPeak(Complex[] fftResult, int index) {
        if (index < 1) return false;

        if (fftResult[index].magnitude() < GetAverageMagnitude(fftResult))
            return false;

        if (index > 1) {
            int loopIndex = index;
            // Walks left while the left neighbour is not larger, ending at the valley; equal
            // neighbours keep the walk going.
            while (loopIndex > 1) {
                if (fftResult[loopIndex - 1].magnitude() > fftResult[loopIndex].magnitude())
                    break;
                loopIndex --;
            }
            if (loopIndex == index) return false; //the left neighbour is bigger, not a peak
            // When the walk reaches bin 1, the left side counts as the edge and no ratio test is
            // made.
            if (loopIndex > 1) //may reach 1
                if (fftResult[index].magnitude() < fftResult[loopIndex].magnitude() * 1.5) return false; //a weak peak if the first bigger peak left to it is too big
        }
        if (index < 10) {
            int loopIndex = index;
            // Mirror walk to the right; unlike the left side, the ratio test still runs when this
            // walk ends at bin 10.
            while (loopIndex < 10) {
                if (fftResult[loopIndex].magnitude() < fftResult[loopIndex + 1].magnitude())
                    break;
                loopIndex ++;
            }
            if (loopIndex == index) return false; //the right neighbour is bigger, not a peak
            if (fftResult[index].magnitude() < fftResult[loopIndex].magnitude() * 1.5) return false; //a weak peak if the first bigger peak right to it is too big
        }
        return true;
    }

    //返回步行频率，未检测到时返回-1
    //每个方向的数据应该有256个
    public static float GetWalkFrequency(Float[] datax, Float[] datay, Float[] dataz) {
        // Any other length returns -1 before any transform is done.
        if (datax.length != FFT_WINDOW_SIZE || datay.length != FFT_WINDOW_SIZE || dataz.length != FFT_WINDOW_SIZE) {
            return -1;
        }
        // Each Float is unboxed, so every element must be non-null; new arrays are transformed, so
        // the caller's data is not changed.
        Complex[] fftResultX = Float2Complex(datax);
        Complex[] fftResultY = Float2Complex(datay);
        Complex[] fftResultZ = Float2Complex(dataz);

        CalculateFFT(fftResultX, false);
        CalculateFFT(fftResultY, false);
        CalculateFFT(fftResultZ, false);

        int indexMaxPeakX = GetMaxPeak(fftResultX);
        int indexMaxPeakY = GetMaxPeak(fftResultY);
        int indexMaxPeakZ = GetMaxPeak(fftResultZ);

        // Used only for the log; a -1 index shows as -0.390625.
        float fx = indexMaxPeakX * FREQUENCY_BIN_SIZE;
        float fy = indexMaxPeakY * FREQUENCY_BIN_SIZE;
        float fz = indexMaxPeakZ * FREQUENCY_BIN_SIZE;

        Log.w("FFT", String.format("Freq x: %f, y: %f, z: %f",fx, fy, fz));

        int frequencyBinMaxValueIndex = indexMaxPeakY;

        // Z must have a peak at the Y bin or one bin either side. When Y has no peak, the indices
        // -1, 0 and -2 all fail IsPeak's index check, so the result is -1.
        boolean isPeak = (IsPeak(fftResultZ, indexMaxPeakY) ||
                IsPeak(fftResultZ, indexMaxPeakY + 1) ||
                IsPeak(fftResultZ, indexMaxPeakY - 1));
        if (!isPeak) return -1;

        boolean found = false;
        //x方向的峰值应在y方向峰值的一半附近
        int halfIndex = frequencyBinMaxValueIndex / 2;
        // Example: a Y peak at bin 5 gives halfIndex 2, so X bins 2, 3 and then 1 are tried; bin 3
        // is allowed because 3 < 5.
        if (IsPeak(fftResultX, halfIndex)) found = true;
        else if (halfIndex + 1 < frequencyBinMaxValueIndex && IsPeak(fftResultX, halfIndex + 1)) found = true;
        else if (IsPeak(fftResultX, halfIndex - 1)) found = true;
        if (!found)
            return -1;

        // A Y peak at bin 5 returns 5 * 0.390625 = 1.953125 Hz.
        return frequencyBinMaxValueIndex * FREQUENCY_BIN_SIZE;
    }

    //将双精度数组转化为复数数组
    public static Complex[] Double2Complex(double data[])
    {
        Complex[] re = new Complex[data.length];
        for (int i = 0; i < re.length; i++)
            re[i] = new Complex(data[i],0);
        return re;
    }
    //将复数数组转化为双精度数组（取幅值）
    //signedSeprate为true时按实部符号区分正负
    public static double[] Complex2Double(Complex[] data, boolean signedSeprate)
    {
        // When signed, each magnitude takes the sign of its real part; a value whose real part is
        // zero maps to 0 even if its imaginary part is not, because Math.signum(0) is 0.
        double[] re = new double[data.length];
        if (!signedSeprate)
            for (int i = 0; i < re.length; i++)
                re[i] = data[i].magnitude();
        else
            for (int i = 0; i < re.length; i++)
                re[i] = Math.signum(data[i].real) * data[i].magnitude();

        return re;
    }
    //将单精度数组转化为复数数组
    public static Complex[] Float2Complex(Float data[])
    {
        Complex[] re = new Complex[data.length];
        for (int i = 0; i < re.length; i++)
            re[i] = new Complex(data[i],0);
        return re;
    }
    //将复数数组转化为单精度数组（取幅值）
    //signedSeprate为true时按实部符号区分正负
    public static float[] Complex2Float(Complex[] data, boolean signedSeprate)
    {
        // Same rules as Complex2Double, with each result narrowed to float.
        float[] re = new float[data.length];
        if (!signedSeprate)
            for (int i = 0; i < re.length; i++)
                re[i] = (float) data[i].magnitude();
        else
            for (int i = 0; i < re.length; i++)
                re[i] = (float) (Math.signum(data[i].real) * data[i].magnitude());

        return re;
    }


    //复数类
    public static class Complex{
        /**
         * Fields are public and mutable, but every arithmetic helper returns a new object and
         * leaves its arguments unchanged.
         */
        public Complex(double real,double img){
            this.real = real;
            this.img = img;
        }
        /**
         * Polar to rectangular, with the angle in radians and the radius as the length.
         */
        public static Complex FromAngle(double angle, double radius)
        {
            return new Complex(radius * Math.cos(angle), radius * Math.sin(angle));
        }
        public Complex conjugate()
        {
            return new Complex(real, -img);
        }
        public double magnitude()
        {
            return Math.sqrt (real * real + img * img);
        }
        public double sqrMagnitude()
        {
            return real * real + img * img;
        }
        public double angle()
        {
            // atan2 gives the angle in the range -pi to pi.
            return Math.atan2(img, real);
        }
        //Set:
        public void setFReal(float f){
            real = f;
        }
        public void setFImg(float f){
            img = f;
        }

        //Get:
        public float getFReal()
        {
            return (float)real;
        }
        public float getFImg()
        {
            return (float)img;
        }
        public float fMagnitude()
        {
            return (float) Math.sqrt (real * real + img * img);
        }
        public float fSqrMagnitude()
        {
            return (float)(real * real + img * img);
        }
        public float fAngle()
        {
            return (float)Math.atan2(img, real);
        }




        public double real, img;

        public static Complex add(Complex a, Complex b)
        {
            return new Complex(a.real + b.real, a.img + b.img);
        }

        public static Complex add(Complex a, double d)
        {
            return new Complex(a.real + d, a.img);
        }

        public static Complex add(double d ,Complex a)
        {
            return new Complex(a.real + d, a.img);
        }

        /* Negative */
        public static Complex negative(Complex a)
        {
            return new Complex(-a.real, -a.img);
        }

        /* Substraction */

        public static Complex substract(Complex a, Complex b)
        {
            return new Complex(a.real - b.real, a.img - b.img);
        }

        public static Complex substract(Complex a, double d)
        {
            return new Complex(a.real - d, a.img);
        }

        public static Complex substract(double d , Complex a)
        {
            return new Complex(d - a.real, -a.img);
        }

        /* Multiplication */
        public static Complex multiply(Complex a, Complex b)
        {
            return new Complex(a.real * b.real - a.img * b.img, a.real * b.img + a.img * b.real);
        }

        public static Complex multiply(Complex a, double d)
        {
            return new Complex(a.real * d, a.img * d);
        }

        public static Complex multiply(double d, Complex a)
        {
            return new Complex(a.real * d, a.img * d);
        }

        /* Division */

        public static Complex divide(Complex a, Complex b)
        {
            // Multiplies by the conjugate of b and divides by |b| squared; a zero divisor gives
            // infinite or NaN parts from double arithmetic rather than an exception.
            double div = 1/(b.real * b.real + b.img * b.img);
            return new Complex((a.real * b.real + a.img * b.img) * div, (-a.real * b.img + a.img * b.real) * div);
        }

        public static Complex divide(Complex a, double d)
        {
            return new Complex(a.real / d, a.img / d);
        }

        public static Complex divide(double d, Complex a)
        {
            // d / a, computed as d times the conjugate of a over |a| squared.
            double div = 1/(a.real * a.real + a.img * a.img);
            return new Complex(a.real * d * div, -d * a.img * div);
        }

        public static Complex sin(Complex a){return new Complex(Math.sin(a.real) * Math.cosh(a.img), Math.cos(a.real) * Math.sinh(a.img));}

        public static Complex cos(Complex a)
        {
            return new Complex(Math.cos(a.real) * Math.cosh(a.img), -Math.sin(a.real) * Math.sinh(a.img));
        }

        private static double arcosh(double value)
        {
            return Math.log(value + Math.sqrt(value * value - 1));
        }

        private static double artanh(double value)
        {
            return (0.5 * Math.log((1 + value) / (1 - value)));
        }

        public static Complex Asin(Complex a)
        {
            double realPart;
            // Works from p = |a| squared and sqr = sqrt((p - 1)^2 + 4 img^2); the signs of a's
            // real and imaginary parts pick the signs of the result, and a zero part gives a zero
            // part.
            double p = a.real * a.real + a.img * a.img;
            double q = p - 1;

            double sqr = Math.sqrt(q * q + 4 * a.img * a.img);

            if (a.real > 0) {
                realPart = 0.5 * Math.acos(sqr - p);
            }
            else if (a.real < 0) {
                realPart = -0.5 * Math.acos(sqr - p);
            }
            else {
                realPart = 0;
            }

            double imaginaryPart;

            if (a.img > 0) {
                imaginaryPart = 0.5 * arcosh(sqr + p);
            }
            else if (a.img < 0) {
                imaginaryPart = -0.5 * arcosh(sqr + p);
            }
            else {
                imaginaryPart = 0;
            }

            return new Complex(realPart, imaginaryPart);
        }



        public static Complex Acos(Complex a)
        {
            // Uses acos(z) = pi/2 - asin(z).
            return substract(Math.PI/2, Asin(a));
        }

        public static Complex sinh(Complex a)
        {
            return new Complex(Math.sinh(a.real) * Math.cos(a.img), Math.cosh(a.real) * Math.sin(a.img));
        }

        public static Complex cosh(Complex a)
        {
            return new Complex(Math.cosh(a.real) * Math.cos(a.img), Math.sinh(a.real) * Math.sin(a.img));
        }

        public static Complex Tan(Complex a)
        {
            // tan from sin(2x) and sinh(2y), each over cos(2x) + cosh(2y).
            return new Complex(Math.sin(2.0 * a.real) / (Math.cos(2.0 * a.real) + Math.cosh(2.0 * a.img)), Math.sinh(2.0 * a.img) / (Math.cos(2.0 * a.real) + Math.cosh(2.0 * a.img)));
        }

        public static Complex ATan(Complex a)
        {
            double p = (a.real * a.real + a.img * a.img);
            double realPart = 0;

            // The imaginary part is half of artanh(2 img / (p + 1)) with p = |a| squared; for a
            // purely imaginary a, the real part is pi/2 or -pi/2 only when |img| > 1, and 0
            // otherwise.
            double imaginaryPart = 0.5 * artanh(2 * a.img / (p + 1));

            if (a.real == 0)
            {
                if (a.img > 1){realPart = Math.PI / 2.0;}
                else if (a.img < -1){realPart = -Math.PI / 2.0;}
            }
            else
            {
                double alfa;
                double beta;

                if (a.real > 0)
                {
                    alfa = 0.5;
                }
                else if (a.real < 0)
                {
                    alfa = -0.5;
                }
                else
                {
                    alfa = 0;
                }

                beta = Math.atan((p - 1) / (2 * a.real));
                realPart = (beta + alfa * Math.PI) * 0.5;
            }

            return new Complex(realPart, imaginaryPart);
        }

        public static Complex Exp(Complex a)
        {
            double expOfReal = Math.exp(a.real);
            return new Complex(expOfReal * Math.cos(a.img), expOfReal * Math.sin(a.img));
        }

        public static Complex log(Complex a)
        {
            // Principal logarithm: the log of the magnitude, with the atan2 angle as the imaginary
            // part.
            return new Complex(Math.log(Math.sqrt(a.real * a.real + a.img * a.img)), Math.atan2(a.img, a.real));
        }

        public Complex sqrt(Complex a)
        {
            // Square root from the fourth root of real^2 + img^2 and half the angle; it reads only
            // its argument, not this.
            double p = Math.sqrt(Math.sqrt (a.real * a.real + a.img * a.img));
            double theta = 0.5 * Math.atan2(a.img, a.real);
            return new Complex(p * Math.cos(theta),  p * Math.sin(theta));
        }

    }

}
