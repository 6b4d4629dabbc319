// Stand-in for the host platform: sends control method calls to the client; the stand-in view
// records them.
package kd.bos.form;

public interface IClientViewProxy {

    void preInvokeControlMethod(String key, String methodName, Object... args);
}
