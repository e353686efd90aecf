// Stand-in for the camera maker's SDK: ExtraMetadata, the metadata a work's file carries (here a serialized bean).
package com.arashivision.extradata.protobuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ExtraMetadata implements Serializable {
    public static final Adapter ADAPTER = new Adapter();

    public String mediaOffset;
    public String originalOffset;
    public ArrayList<ExtraUserOptions.OffsetConvertState> offsetConvertStates = new ArrayList<>();
    public int version;
    public long creationTime;

    public static class Adapter {
        public byte[] encode(ExtraMetadata metadata) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(metadata);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }

        public ExtraMetadata decode(byte[] data) throws IOException {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return (ExtraMetadata) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException(e);
            }
        }
    }

    public static class ExtraUserOptions {
        public enum OffsetConvertState {
            StitchOptimization(1), WaterProof(2), DivingAir(3), DivingWater(4);

            private final int mValue;

            OffsetConvertState(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    public enum TriggerSource {
        DEFAULT(0), USB(1);

        private final int mValue;

        TriggerSource(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
