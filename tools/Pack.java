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
 * ".png" sheet and each sprite set (a file whose name has no dot) is copied, and a blank 8x8
 * "digits.png" sheet with 60 frames is added when missing, as is placeholder art for each actor
 * kind the example lacks: the sprite set "role", "netplayer" or "npc", one frame of its sheet (a
 * solid 16x24 PNG of the kind's colour) standing on the actor's position.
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
            } else if (n.endsWith(".png") || n.indexOf('.') < 0) {
                names.add(n);
                data.add(b);
            }
        }
        if (!names.contains("digits.png")) {
            names.add("digits.png");
            data.add(blankSheet(60));
        }
        String[] kinds = {"role", "netplayer", "npc"};
        int[] colors = {0x3060FF, 0xE04040, 0xE0C040};
        for (int i = 0; i < kinds.length; i++) {
            if (!names.contains(kinds[i])) {
                names.add(kinds[i]);
                data.add(placeholderSet(kinds[i] + ".png"));
            }
            if (!names.contains(kinds[i] + ".png")) {
                names.add(kinds[i] + ".png");
                data.add(solidPng(16, 24, colors[i]));
            }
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

    static byte[] solidPng(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /**
     * SpriteSet data: one frame (frame 0 of the sheet, format 0, drawn at -8,-24 so a 16x24 sheet
     * stands on the position), one cell showing it for 15 ticks, and the sheet name.
     */
    static byte[] placeholderSet(String sheet) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt((-8 & 511) << 9 | (-24 & 511));
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(15);
        out.writeByte(1);
        writeName(out, sheet);
        return b.toByteArray();
    }
}
