// Stand-in for the host platform: the context of a web API request.
package kd.bos.entity.api;

public class WebApiContext {
}
