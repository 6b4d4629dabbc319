// Stand-in for the host platform: the SDK interface of a third-party decision check plug-in.
package kd.bos.ext.data.idi.sdk;

import java.util.Map;

public interface IExtDecisionPlugin {

    /** Checks the bill and returns the decision result as JSON. */
    String execute(String entityNumber, Object pk, String decisionName, Map<String, String> params);
}
