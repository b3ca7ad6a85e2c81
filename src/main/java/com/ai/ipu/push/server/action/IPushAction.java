/*
 * Contract for one admin push operation: parameters in as IData, a result IData out.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * Push操作
 */
public interface IPushAction {
    IData doAction(IData param);
}
