// Stand-in for the host platform: short random ids (8 characters).
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    private Uuid8() {
    }

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
