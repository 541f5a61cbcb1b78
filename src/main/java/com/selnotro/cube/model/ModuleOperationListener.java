package com.selnotro.cube.model;

import com.selnotro.cube.modules.CubeModule;

/**
 * Callbacks for module operations; opType says which OPType the outcome belongs to.
 */
public interface ModuleOperationListener {
    /**
     * 操作成功
     * @param opType 操作的类型
     */
    public void opSuccess(OPType opType, CubeModule moduleInfo);

    /**
     * 模块操作失败
     * @param opType 操作类型
     * @param cubeModule 模块信息
     */
    public void opFailed(OPType opType, CubeModule cubeModule, String error);


    /**
     * progress is a plain int; its scale is set by the caller.
     */
    void opInProgress(OPType opType, CubeModule module, int progress);
}
