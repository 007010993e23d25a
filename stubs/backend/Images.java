/* Stand-in backend (see Backend): the small PNG it answers for any image path, a light violet
 * that no bundled placeholder uses, so a picture stands apart from the home's background
 * placeholder and dark text stays readable on it. */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

class Images {

    private static byte[] png;

    static synchronized byte[] png() throws Exception {
        if (png == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, new Color(0xB3, 0x9D, 0xDB).getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
        }
        return png;
    }
}
