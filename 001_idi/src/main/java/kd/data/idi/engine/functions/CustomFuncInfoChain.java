/*
 * Carries one rule script through the custom function handlers. Each handler reads dealScript,
 * replaces its own calls with computed values and writes the script back, adding results to
 * funcValueMap and touched entries to entrySet. The getters create the map and the set lazily, so
 * they never return null, even after the two-argument constructor or a null setter.
 */
package kd.data.idi.engine.functions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomFuncInfoChain {
    /**
     * 待处理的原行规则script
     */
    private String dealScript;
    /**
     * 当前脚本中计算的自定义函数结果值
     */
    private Map<String, Object> funcValueMap;
    /**
     * 当前脚本中统计的参与计算的源单entry、目标单entry
     */
    private Set<String> entrySet;

    public CustomFuncInfoChain() {
    }

    public CustomFuncInfoChain(String dealScript, Map<String, Object> funcValueMap) {
        this.dealScript = dealScript;
        this.funcValueMap = funcValueMap;
    }

    public String getDealScript() {
        return dealScript;
    }

    public void setDealScript(String dealScript) {
        this.dealScript = dealScript;
    }

    public Map<String, Object> getFuncValueMap() {
        if (funcValueMap == null) {
            funcValueMap = new HashMap<>(4);
        }
        return funcValueMap;
    }

    public void setFuncValueMap(Map<String, Object> funcValueMap) {
        this.funcValueMap = funcValueMap;
    }

    public Set<String> getEntrySet() {
        if (entrySet == null) {
            entrySet = new HashSet<>(4);
        }
        return entrySet;
    }

    public void setEntrySet(Set<String> entrySet) {
        this.entrySet = entrySet;
    }
}
