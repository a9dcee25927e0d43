/*
 * Stores integers in a fixed number of bytes each (1 to 4) as sign and magnitude, and decodes them
 * on demand. The builder fills fixed-size byte blocks so that growth never copies earlier data,
 * and it clamps values to the range the width can hold. build then joins the used part of the
 * blocks into one array owned by the new instance.
 */
package app.storage;

import java.util.ArrayList;

/**
 * Efficient, however immutable, integer arrays.
 * 組み立てはビルダーで行い、生成後は変更できない。
 * 各値は先頭バイトの最上位ビットを符号、残りのビットを絶対値として valueSize バイトで格納する。
 */
public class PackedIntArray {
    /**
     * int値1個をbyteで表現するのに使うバイト数。
     */
    private final int valueSize;

    /**
     * byteで出来た数値情報配列。
     */
    private final byte[] data;

    private PackedIntArray(int valueSize, byte[] data) {
        this.valueSize = valueSize;
        this.data = data;
    }

    public int size() {
        return this.data.length / this.valueSize;
    }

    public int get(int index) {
        int valueSize = this.valueSize;
        int offset = index * valueSize;
        // Rejects indexes whose bytes would run past the end, e.g. index 5 with valueSize 2
        // against 10 bytes of data.
        if (offset < 0 || valueSize + offset > this.data.length) {
            throw new IllegalArgumentException("index=" + offset + ",mValueSize=" + this.valueSize + ",mValueData.length=" + this.data.length);
        }
        int pos = offset + 1;
        byte b = this.data[offset];
        int negativeFlag = b & 128;
        int value = b & 0x7f;
        // Example with valueSize 2: bytes 0x80,0x05 give flag 128 and value (0<<8)|5 = 5, which is
        // returned as -5.
        for (int i = 1; i < this.valueSize; i++) {
            value = (value << 8) | (this.data[pos] & 255);
            pos++;
        }
        return negativeFlag != 0 ? -value : value;
    }

    public static class PackedIntArrayBuilder {
        private final ArrayList<byte[]> blocks;

        /**
         * 1ブロックあたりの要素数。
         */
        private final int itemsPerBlock;

        /**
         * 上限値。対応する負の値は、下限値。
         */
        private final int maxValue;

        int count = 0;

        /**
         * int値1個をbyteで表現するのに使うバイト数。
         */
        private final int valueSize;

        // 前提条件
        // valueSize: 1～4

        public PackedIntArrayBuilder(int valueSize, int itemsPerBlock) {
            if (valueSize < 1 || valueSize > 4) {
                throw new IllegalArgumentException("valueSize=" + valueSize);
            }
            this.valueSize = valueSize;
            // maxValue is the largest magnitude the width holds with one bit kept for the sign:
            // 0x7f for one byte, 0x7fff for two, 0x7fffffff for four.
            int value = 0x7f;
            for (int i = 1; i < valueSize; i++) {
                value = (value << 8) | 0xff;
            }
            this.maxValue = value;
            this.itemsPerBlock = itemsPerBlock;
            this.blocks = new ArrayList<>();
        }

        public void add(int v) {
            int blockIndex = count / this.itemsPerBlock;
            int blockSubIndex = this.count - (this.itemsPerBlock * blockIndex);
            // Because count grows by one per call, a new block is needed exactly when count
            // reaches a multiple of itemsPerBlock; e.g. count 3 with itemsPerBlock 3 opens block
            // 1.
            if (blockIndex > this.blocks.size()) {
                throw new RuntimeException("index error");
            } else if (blockIndex == this.blocks.size()) {
                this.blocks.add(new byte[this.itemsPerBlock * this.valueSize]);
            }
            this.count++;

            // もし、収まらないくらい大きかったら、頭打ちにして追加。
            if (v > this.maxValue) {
                v = this.maxValue;
            } else if (v < -this.maxValue) {
                v = -this.maxValue;
            }
            int negativeFlag = 0;
            if (v < 0) {
                negativeFlag = 128; // 先頭バイトの符号ビット
                v = -v;
            }
            byte[] block = blocks.get(blockIndex);
            int byteIndex = valueSize * blockSubIndex;
            int shr = 8 * (valueSize - 1);
            block[byteIndex++] = (byte) (negativeFlag | ((v >> shr) & 0x7f));
            for (shr -= 8; shr >= 0; shr -= 8) {
                block[byteIndex++] = (byte) ((v >> shr) & 0xff);
            }
        }

        public PackedIntArray build() {
            // Example: count 7, itemsPerBlock 3, valueSize 2 copies two full 6-byte blocks and 2
            // bytes of the third, filling 14 bytes.
            byte[] data = new byte[this.count * this.valueSize];
            int blockCount = this.count / this.itemsPerBlock;
            int restCount = this.count - (this.itemsPerBlock * blockCount);
            int blockSize = this.itemsPerBlock * this.valueSize;
            int offset = 0;
            for (int i = 0; i < blockCount; i++) {
                System.arraycopy(this.blocks.get(i), 0, data, offset, blockSize);
                offset += blockSize;
            }
            if (restCount > 0) {
                System.arraycopy(this.blocks.get(blockCount), 0, data, offset, restCount * this.valueSize);
            }
            return new PackedIntArray(this.valueSize, data);
        }

        public void clear() {
            this.count = 0;
            this.blocks.clear();
            // trimToSize also gives back the list's backing capacity after a large build.
            this.blocks.trimToSize();
        }

        public int getCount() {
            return this.count;
        }
    }

}
