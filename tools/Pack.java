import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

/**
 * Build tool (not part of the MIDlet): packs the example resources into bundle.pak, the PackArchive
 * layout (name, int version, short count, names, then int length + bytes each; names in the
 * GameUtil.readLongString form). Each script "x.txt" becomes the gzipped entry "x.etf", each
 * ".png" is copied, and a blank 8x8 "digits.png" sheet with 60 frames is added when missing.
 * Usage: java tools/Pack.java example target/classes/bundle.pak
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles();
        Arrays.sort(files);
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<byte[]> data = new java.util.ArrayList<>();
        for (File f : files) {
            String n = f.getName();
            byte[] b = Files.readAllBytes(f.toPath());
            if (n.endsWith(".txt")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(out)) {
                    z.write(b);
                }
                names.add(n.substring(0, n.length() - 4) + ".etf");
                data.add(out.toByteArray());
            } else if (n.endsWith(".png")) {
                names.add(n);
                data.add(b);
            }
        }
        if (!names.contains("digits.png")) {
            names.add("digits.png");
            data.add(blankSheet(60));
        }
        new File(args[1]).getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            writeName(out, "bundle");
            out.writeInt(1);
            out.writeShort(names.size());
            for (String n : names) {
                writeName(out, n);
            }
            for (byte[] b : data) {
                out.writeInt(b.length);
                out.write(b);
            }
        }
    }

    static void writeName(DataOutputStream out, String s) throws IOException {
        if (s.length() >= 128) {
            out.writeByte(0x80 | s.length() >> 8);
        }
        out.writeByte(s.length() & 0xff);
        out.writeChars(s);
    }

    /** ApngDecoder container: one blank 8x8 PNG, then frames that all use its whole rectangle. */
    static byte[] blankSheet(int frames) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1);
        out.writeInt(png.size());
        png.writeTo(out);
        out.writeShort(frames);
        for (int i = 0; i < frames; i++) {
            out.writeInt(0);
            out.writeInt(8 << 16 | 8);
        }
        return b.toByteArray();
    }
}
