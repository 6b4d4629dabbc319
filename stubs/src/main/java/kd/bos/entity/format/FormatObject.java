// Stand-in for the host platform: a user's display formats (dates, numbers); here the defaults.
package kd.bos.entity.format;

public class FormatObject {
}
