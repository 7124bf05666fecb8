/*
 * Part of the stand-in bookstore server (stubs/server): draws the small placeholder pictures it serves
 * for covers, banners and avatars (plain PNG written by hand, no image library).
 */
package bookstore.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private static final int[] PALETTE = {0x2CB479, 0x6A8FE2, 0xE2756A, 0xFECB0F, 0x3972FF, 0x8E5CC4,
            0x3C3B41, 0xD9823B, 0x4FA3A5, 0xC2477A, 0x7A9A3A, 0x5D6D7E};

    private Png() {
    }

    /** A colour picked from the palette by a key (book id, user id). */
    static int colorFor(String key) {
        return PALETTE[Math.abs(key.hashCode()) % PALETTE.length];
    }

    /** A w x h picture in one colour, with a lighter band across its lower part. */
    static byte[] draw(int w, int h, int rgb) {
        int light = ((((rgb >> 16) & 0xFF) + 255) / 2 << 16) | ((((rgb >> 8) & 0xFF) + 255) / 2 << 8) | (((rgb & 0xFF) + 255) / 2);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            int c = (y > h * 6 / 10 && y < h * 8 / 10) ? light : rgb;
            for (int x = 0; x < w; x++) {
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        try {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(packed);
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", packed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }
}
