/*
 * Runs a full-screen intro of three pages in a ViewPager with DepthPageTransformer. Each page
 * shows an image and a caption taken from two parallel arrays. initData builds a row of grey dots,
 * and a separate red dot slides over that row. The red dot's step is the left-edge distance
 * between the first two dots, measured once after the first layout and then scaled by page
 * position and scroll offset. The start button appears only on the last page. Both the start and
 * skip buttons open LanguageActivity and finish this activity.
 */
package com.telveza.vrhouse.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * <p>
 * 引导页
 * 用ViewPager实现页面切换
 */
public class GuideActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager mViewPager; // 引用布局文件中的ViewPager
    private LinearLayout llContainer; // 存放小圆点
    private ImageView ivRedPoint; // 移动的小圆点
    /**
     * Pixel distance between neighbouring dots. It stays 0 until the first global layout sets it,
     * so scrolling before then keeps the red dot at margin 0.
     */
    private int mPaintDis; // 间距
    private Button start_btn;
    private Button guide_skip;

    // 初始化数据
    private int[] mImageIds = new int[]{
            R.drawable.guide1, R.drawable.guide2, R.drawable.guide3
    };
    /**
     * Must stay the same length as mImageIds, because instantiateItem indexes both arrays with the
     * same page position.
     */
    private int[] mImageTexts = new int[]{
            R.string.guide1, R.string.guide2, R.string.guide3
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_guide);
        initView();
    }

    protected void initView() {
        mViewPager = (ViewPager) findViewById(R.id.vp_guide); // 找到控件
        llContainer = (LinearLayout) findViewById(R.id.ll_container); // 包裹小圆点的容器
        ivRedPoint = (ImageView) findViewById(R.id.iv_red); // 拿到小红点
        start_btn = (Button) findViewById(R.id.start_btn);
        guide_skip = (Button) findViewById(R.id.guide_skip); // 跳过按钮
        guide_skip.setOnClickListener(this);
        start_btn.setOnClickListener(this);

        // The dots must exist before the first layout pass, because the listener below reads
        // children 0 and 1 of llContainer.
        initData();

        GuideAdapter mAdapter = new GuideAdapter(); // 创建适配器对象
        // Passing true asks ViewPager to draw pages from last to first. The left page, which
        // slides normally, then stays above the right page, which the transformer holds in place,
        // fades and shrinks.
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mViewPager.setAdapter(mAdapter); // 设置适配器

        // Dot positions are known only after layout, so the step is measured in a one-shot global
        // layout callback rather than here.
        ivRedPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            /**
             *
             * 在layout的时候, 此回调会被调用.
             */
            @Override
            public void onGlobalLayout() {
                // 将监听移除
                ivRedPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // 计算间距, 第一个点和第二个之间的距离
                mPaintDis = llContainer.getChildAt(1).getLeft() - llContainer.getChildAt(0).getLeft();
            }
        });

        // 设置页面切换的监听
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * 页面滚动的回调函数
             *
             * @param position
             *            当前位置
             * @param positionOffset
             *            偏移百分比
             * @param positionOffsetPixels
             *            偏移像素
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 计算小红点移动的距离
                int totalDistance = mPaintDis  * position; // 当前选中的页面的小红点滑动的距离
                // Example: with mPaintDis at 60 px, position 1 and positionOffset 0.5, this is 30,
                // giving a leftMargin of 60 + 30 = 90 px.
                int moveDistance = (int) (mPaintDis * positionOffset); // 不足一页时小红点滑动的距离
                int leftMargin = totalDistance + moveDistance; // 当前的间距

                // The cast relies on the red dot's parent being a RelativeLayout. setLayoutParams
                // is needed so that the changed margin triggers a new layout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivRedPoint.getLayoutParams();
                layoutParams.leftMargin = leftMargin;
                ivRedPoint.setLayoutParams(layoutParams);
            }

            /**
             * 某个页面被选中
             *
             * @param position
             *            就是新的选中页面的位置
             */
            @Override
            public void onPageSelected(int position) {
                // 判断是否是最后一页, 显示开始按钮
                if (position == mImageIds.length - 1) {
                    // With three pages, only position 2 shows the button, and swiping back hides
                    // it again.
                    start_btn.setVisibility(View.VISIBLE);
                } else {
                    start_btn.setVisibility(View.GONE);
                }
            }

            /**
             * 页面滚动状态变化的回调函数
             *
             * @param state
             *            可能的取值 0:空闲状态 1：开始滑动 2：滑动结束
             */
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onClick(View view) {
        // Serves both the skip and start buttons, since the view id is never checked.
        Intent intent = new Intent(getApplicationContext(), LanguageActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        // 创建点, 放到容器中
        for (int i = 0; i < mImageIds.length; i++) {
            ImageView mImageView= new ImageView(this);
            mImageView.setImageResource(R.drawable.shape_point1);

            // 包裹小图标的线性布局的
            LinearLayout.LayoutParams mParams = new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // 除了第一个点, 其余的都有间距
            if (i > 0) {
                // Converts 20 dp to pixels with rounding. At density 3.0 this gives (int) 60.5 =
                // 60 px.
                mParams.leftMargin =  (int)(getResources().getDisplayMetrics().density* 20+0.5f);
            }
            mImageView.setLayoutParams(mParams);

            // Dots are added in page order, so child i is the dot for page i, and the spacing
            // measurement needs at least two of them.
            llContainer.addView(mImageView); // 把图片添加到容器中
        }
    }


    class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count comes from the image array, so adding a page means extending mImageIds
            // and mImageTexts together.
            return mImageIds.length;
        }

        /**
         * 初始化ViewPager展示的条目对象
         *
         * @param container
         *            容器, 其实就是ViewPager本身.
         * @param position
         *            当前要初始化的页面的位置
         * @return 表示当前页面, 之后还会再来判断
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is built on every call, and views for pages out of range come back
            // through destroyItem.
            View view = View.inflate(GuideActivity.this, R.layout.item_viewpager, null);
            ((TextView) view.findViewById(R.id.item_viewpager_tv)).setText(getString(mImageTexts[position])); // 设置文字
            ((ImageView) view.findViewById(R.id.item_viewpager_iv)).setImageResource(mImageIds[position]); // 设置图片

            container.addView(view); // 把初始化好的布局, 添加到容器中
            return view;
        }

        /**
         * 销毁条目
         *
         * @param container
         *            容器, 其实就是ViewPager本身.
         * @param position
         *            当前要销毁的页面的位置
         * @param object
         *            要销毁的对象
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same View that instantiateItem returned as the key for the page.
            container.removeView((View) object);
        }

        /**
         * @param view
         *            当前页面
         * @param object
         *            上面方法返回值
         * @return 是否是同一个
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This works because instantiateItem returns the page view itself as its key.
            return view == object;
        }
    }
}
