package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Rewrites the SPS of an H.264 Annex-B stream from a macOS server so the decoder outputs every
 * frame at once. The SPS VideoToolbox writes carries no VUI bitstream restriction, so a decoder
 * must assume frames may be reordered and may hold several decoded frames back; H264VideoDecoder
 * waits for one output frame per packet and would then block. The SPS RBSP (emulation-prevention
 * bytes removed) is parsed up to its VUI bitstream restriction, which is written (or rewritten)
 * with max_num_reorder_frames = 0 and max_dec_frame_buffering = max_num_ref_frames; the result is
 * escaped again. Every other NAL unit, and any SPS that already says so or cannot be parsed, is
 * copied unchanged.
 */
public abstract class RbspRewriter {

    public static byte[] rewriteStream(byte[] data) {
        List<NalUnitParser.NalUnit> units = NalUnitParser.split(data);
        boolean changed = false;
        byte[][] rewritten = new byte[units.size()][];
        for (int i = 0; i < units.size(); ++i) {
            NalUnitParser.NalUnit unit = units.get(i);
            if (unit.getType(data) == NalUnitParser.NAL_TYPE_SPS) {
                try {
                    rewritten[i] = rewriteSps(data, unit.payload + 1, unit.end);
                } catch (RuntimeException e) {
                    Log.e("SA_RENDERING", "RbspRewriter: SPS not rewritten - " + e);
                }
                changed |= rewritten[i] != null;
            }
        }
        if (!changed) {
            return data;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        int copied = 0;
        for (int i = 0; i < units.size(); ++i) {
            if (rewritten[i] == null) {
                continue;
            }
            NalUnitParser.NalUnit unit = units.get(i);
            // Everything before this SPS body (earlier units, start code, NAL header) unchanged.
            out.write(data, copied, unit.payload + 1 - copied);
            out.write(rewritten[i], 0, rewritten[i].length);
            copied = unit.end;
        }
        out.write(data, copied, data.length - copied);
        return out.toByteArray();
    }

    /**
     * Returns the new escaped SPS body (the bytes after the NAL header), or null when the SPS
     * needs no change.
     */
    private static byte[] rewriteSps(byte[] data, int from, int to) {
        byte[] rbsp = unescape(data, from, to);
        BitReader in = new BitReader(rbsp);

        int profileIdc = in.bits(8);
        in.bits(16); // constraint flags, level_idc
        in.ue(); // seq_parameter_set_id
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
                || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
            int chromaFormatIdc = in.ue();
            if (chromaFormatIdc == 3) {
                in.bits(1); // separate_colour_plane_flag
            }
            in.ue(); // bit_depth_luma_minus8
            in.ue(); // bit_depth_chroma_minus8
            in.bits(1); // qpprime_y_zero_transform_bypass_flag
            if (in.bits(1) == 1) { // seq_scaling_matrix_present_flag
                for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); ++i) {
                    if (in.bits(1) == 1) {
                        skipScalingList(in, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        in.ue(); // log2_max_frame_num_minus4
        int picOrderCntType = in.ue();
        if (picOrderCntType == 0) {
            in.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            in.bits(1); // delta_pic_order_always_zero_flag
            in.se(); // offset_for_non_ref_pic
            in.se(); // offset_for_top_to_bottom_field
            int cycle = in.ue();
            for (int i = 0; i < cycle; ++i) {
                in.se();
            }
        }
        int maxNumRefFrames = in.ue();
        in.bits(1); // gaps_in_frame_num_value_allowed_flag
        in.ue(); // pic_width_in_mbs_minus1
        in.ue(); // pic_height_in_map_units_minus1
        if (in.bits(1) == 0) { // frame_mbs_only_flag
            in.bits(1); // mb_adaptive_frame_field_flag
        }
        in.bits(1); // direct_8x8_inference_flag
        if (in.bits(1) == 1) { // frame_cropping_flag
            in.ue();
            in.ue();
            in.ue();
            in.ue();
        }

        BitWriter out = new BitWriter();
        int vuiFlagPosition = in.position();
        if (in.bits(1) == 0) {
            // No VUI: one is added with only the bitstream restriction.
            out.copy(rbsp, vuiFlagPosition);
            out.bits(1, 1); // vui_parameters_present_flag
            out.bits(0, 8); // aspect ratio, overscan, video signal, chroma loc, timing, nal hrd,
                            // vcl hrd, pic_struct_present_flag
        } else {
            if (in.bits(1) == 1) { // aspect_ratio_info_present_flag
                if (in.bits(8) == 255) { // aspect_ratio_idc == Extended_SAR
                    in.bits(16);
                    in.bits(16);
                }
            }
            if (in.bits(1) == 1) { // overscan_info_present_flag
                in.bits(1);
            }
            if (in.bits(1) == 1) { // video_signal_type_present_flag
                in.bits(4); // video_format, video_full_range_flag
                if (in.bits(1) == 1) { // colour_description_present_flag
                    in.bits(24);
                }
            }
            if (in.bits(1) == 1) { // chroma_loc_info_present_flag
                in.ue();
                in.ue();
            }
            if (in.bits(1) == 1) { // timing_info_present_flag
                in.bits(32);
                in.bits(32);
                in.bits(1);
            }
            boolean nalHrd = in.bits(1) == 1;
            if (nalHrd) {
                skipHrd(in);
            }
            boolean vclHrd = in.bits(1) == 1;
            if (vclHrd) {
                skipHrd(in);
            }
            if (nalHrd || vclHrd) {
                in.bits(1); // low_delay_hrd_flag
            }
            in.bits(1); // pic_struct_present_flag
            int restrictionPosition = in.position();
            if (in.bits(1) == 1) { // bitstream_restriction_flag
                in.bits(1);
                in.ue();
                in.ue();
                in.ue();
                in.ue();
                int maxNumReorderFrames = in.ue();
                int maxDecFrameBuffering = in.ue();
                if (maxNumReorderFrames == 0 && maxDecFrameBuffering <= maxNumRefFrames) {
                    return null;
                }
            }
            out.copy(rbsp, restrictionPosition);
        }

        out.bits(1, 1); // bitstream_restriction_flag
        out.bits(1, 1); // motion_vectors_over_pic_boundaries_flag
        out.ue(2); // max_bytes_per_pic_denom
        out.ue(1); // max_bits_per_mb_denom
        out.ue(16); // log2_max_mv_length_horizontal
        out.ue(16); // log2_max_mv_length_vertical
        out.ue(0); // max_num_reorder_frames
        out.ue(maxNumRefFrames); // max_dec_frame_buffering
        out.bits(1, 1); // rbsp_stop_one_bit, then zero bits to the byte end
        return escape(out.toByteArray());
    }

    private static void skipScalingList(BitReader in, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; ++j) {
            if (nextScale != 0) {
                nextScale = (lastScale + in.se() + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    private static void skipHrd(BitReader in) {
        int cpbCnt = in.ue() + 1;
        in.bits(8); // bit_rate_scale, cpb_size_scale
        for (int i = 0; i < cpbCnt; ++i) {
            in.ue();
            in.ue();
            in.bits(1);
        }
        in.bits(20); // four delay/offset lengths of 5 bits
    }

    /**
     * NAL payload to RBSP: drops each 03 that follows 00 00.
     */
    private static byte[] unescape(byte[] data, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        int zeros = 0;
        for (int i = from; i < to; ++i) {
            int b = data[i] & 0xFF;
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = (b == 0) ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * RBSP to NAL payload: inserts 03 after 00 00 whenever the next byte is 00 to 03.
     */
    private static byte[] escape(byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 8);
        int zeros = 0;
        for (byte value : rbsp) {
            int b = value & 0xFF;
            if (zeros >= 2 && b <= 3) {
                out.write(3);
                zeros = 0;
            }
            zeros = (b == 0) ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    private static final class BitReader {
        private final byte[] data;
        private int position = 0;

        BitReader(byte[] data) {
            this.data = data;
        }

        int position() {
            return position;
        }

        int bits(int count) {
            long value = 0;
            for (int i = 0; i < count; ++i) {
                if ((position >> 3) >= data.length) {
                    throw new IllegalArgumentException("SPS ends early");
                }
                int bit = (data[position >> 3] >> (7 - (position & 7))) & 1;
                value = (value << 1) | bit;
                ++position;
            }
            return (int) value;
        }

        int ue() {
            int leadingZeros = 0;
            while (bits(1) == 0) {
                if (++leadingZeros > 31) {
                    throw new IllegalArgumentException("bad Exp-Golomb code");
                }
            }
            return (int) ((1L << leadingZeros) - 1 + (leadingZeros == 0 ? 0 : (bits(leadingZeros) & 0xFFFFFFFFL)));
        }

        int se() {
            int value = ue();
            return ((value & 1) == 1) ? (value + 1) / 2 : -(value / 2);
        }
    }

    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current = 0;
        private int count = 0;

        void bits(int value, int bitCount) {
            for (int i = bitCount - 1; i >= 0; --i) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            long codeNum = (value & 0xFFFFFFFFL) + 1;
            int length = 63 - Long.numberOfLeadingZeros(codeNum);
            bits(0, length);
            for (int i = length; i >= 0; --i) {
                bits((int) ((codeNum >> i) & 1), 1);
            }
        }

        /**
         * Copies the first bitCount bits of source.
         */
        void copy(byte[] source, int bitCount) {
            for (int i = 0; i < bitCount; ++i) {
                bits((source[i >> 3] >> (7 - (i & 7))) & 1, 1);
            }
        }

        byte[] toByteArray() {
            if (count > 0) {
                out.write(current << (8 - count));
                current = 0;
                count = 0;
            }
            return out.toByteArray();
        }
    }
}
