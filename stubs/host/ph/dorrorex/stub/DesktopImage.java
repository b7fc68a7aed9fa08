// Stand-in for the server computer's desktop and its MJPEG encoder: draws a desktop picture with
// java.awt (a window, a taskbar, the server name, a clock and a frame counter, so every frame
// differs) and encodes it as JPEG with ImageIO, whole or as 4 horizontal strips.
package ph.dorrorex.stub;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DesktopImage {
    private final String name;

    DesktopImage(String name) {
        this.name = name;
    }

    BufferedImage draw(int width, int height, long frame) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setPaint(new GradientPaint(0, 0, new Color(0x1E3A5F), width, height, new Color(0x3C8DBC)));
            g.fillRect(0, 0, width, height);
            int bar = Math.max(12, height / 16);
            g.setColor(new Color(0x202020));
            g.fillRect(0, height - bar, width, bar);
            int winX = width / 8, winY = height / 8, winW = width * 3 / 4, winH = height * 5 / 8;
            g.setColor(new Color(0xF0F0F0));
            g.fillRect(winX, winY, winW, winH);
            g.setColor(new Color(0x2B579A));
            g.fillRect(winX, winY, winW, Math.max(6, bar * 2 / 3));
            // a square that moves with the frame counter, visible even without fonts
            int side = Math.max(4, height / 12);
            int span = Math.max(1, winW - side);
            g.setColor(new Color(0xE04040));
            g.fillRect(winX + (int) ((frame * 7) % span), winY + winH - side - 4, side, side);
            try {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 18)));
                g.setColor(Color.BLACK);
                String clock = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
                g.drawString(name, winX + 8, winY + winH / 3);
                g.drawString(clock + "  frame " + frame, winX + 8, winY + winH / 3 + height / 14);
                g.setColor(Color.WHITE);
                g.drawString(clock.substring(0, 8), width - width / 6, height - bar / 4);
            } catch (Throwable noFonts) {
                // text is decoration; the moving square already makes frames differ
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    static byte[] jpeg(BufferedImage image, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** Top edge of strip i of 4 (strip i covers rows strip(i) until strip(i + 1)). */
    static int strip(int height, int i) {
        return height * i / 4;
    }

    static byte[] jpegStrip(BufferedImage image, int i, int quality) throws IOException {
        int top = strip(image.getHeight(), i);
        int rows = strip(image.getHeight(), i + 1) - top;
        BufferedImage part = new BufferedImage(image.getWidth(), rows, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = part.createGraphics();
        g.drawImage(image, 0, -top, null);
        g.dispose();
        return jpeg(part, quality);
    }
}
