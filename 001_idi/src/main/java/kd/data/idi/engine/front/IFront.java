package kd.data.idi.engine.front;

import kd.data.idi.data.DecisionFrontEndResult;

/**
 * @Description 源单控制结果构造器，构建前端返回的控制结果
 */
public interface IFront {

    /**
     * 构建推单前端控制结果
     * @return 推单前端控制结果
     */
    DecisionFrontEndResult build();
}
