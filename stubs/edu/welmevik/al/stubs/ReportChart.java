package edu.welmevik.al.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in: draws a report as a PNG bar chart, one bar per counted key.
 */
class ReportChart {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 320;
    private static final int MARGIN = 40;

    static byte[] draw(String title, Map<String, Integer> counts) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(title, MARGIN, 28);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawLine(MARGIN, HEIGHT - MARGIN, WIDTH - MARGIN, HEIGHT - MARGIN);
        if (counts.isEmpty()) {
            g.drawString("No windows yet", MARGIN, HEIGHT / 2);
        }
        int max = 1;
        for (int count : counts.values()) {
            max = Math.max(max, count);
        }
        int slot = (WIDTH - 2 * MARGIN) / Math.max(1, counts.size());
        int x = MARGIN;
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            int height = (HEIGHT - 3 * MARGIN) * count.getValue() / max;
            g.setColor(new Color(0, 137, 123));
            g.fillRect(x + slot / 6, HEIGHT - MARGIN - height, slot * 2 / 3, height);
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(count.getValue()), x + slot / 6, HEIGHT - MARGIN - height - 4);
            g.drawString(count.getKey(), x + slot / 6, HEIGHT - MARGIN + 16);
            x += slot;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
