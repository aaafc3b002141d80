/*
 * Builds a four-character captcha. Characters are drawn from a fixed alphabet with a SecureRandom
 * and painted over random noise lines on an 80×30 image. Both the text and the image are returned,
 * so the caller can keep the text for checking and send the image.
 */
package org.obdeno.taurus.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

public class ImageCodeUtil {

    private static final String Chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private static final Random random = new SecureRandom();

    /**
     * 生成4位图片验证码
     *
     * @return [0]为验证码文本, [1]为BufferedImage
     */
    public static Object[] createImage() {
        int width = 80, height = 30;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(Chars.charAt(random.nextInt(Chars.length())));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < 10; i++) {
            // Noise colours stay below 200 per channel so the lines show on the white background,
            // and the letters below use darker colours, under 150.
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Glyphs start at x=5 and sit 18 px apart, so the fourth lands at 5+3*18=59, inside
            // the 80 px width, on baseline 23 of 30.
            g.drawString(String.valueOf(code.charAt(i)), 5 + i * 18, 23);
        }
        g.dispose();
        return new Object[] { code.toString(), image };
    }
}
