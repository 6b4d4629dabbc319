// Stand-in for the host platform: image viewing; the view URL of an image number for a user.
package kd.bos.servicehelper.image;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.url.UrlService;

public class ImageServiceHelper {

    /** The viewer URL of the image, or null when no image number is given. */
    public static String viewPhoto(String imageNo, String userId, String userName) {
        if (imageNo == null || imageNo.isEmpty()) {
            return null;
        }
        return UrlService.getDomainContextUrl() + "/image/view?imageNo=" + URLEncoder.encode(imageNo, StandardCharsets.UTF_8)
                + "&userId=" + URLEncoder.encode(String.valueOf(userId), StandardCharsets.UTF_8);
    }
}
