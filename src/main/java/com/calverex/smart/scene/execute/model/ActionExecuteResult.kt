/*
 * Wraps one scene action's execution status, optionally tied to one entry of the action's relation
 * group through stretchIndex. A non-negative stretchIndex marks a stretched result. The derived
 * properties then read the entity, dp name and properties from that group entry instead of from
 * the action itself. identityId appends the group index or the space instance id, so each entry
 * gets its own key.
 */
package com.calverex.smart.scene.execute.model

import com.calverex.smart.scene.model.action.SceneAction
import com.calverex.smart.scene.model.constant.scenarioV2BatchControlTypeArray

data class ActionExecuteResult(
    val underDelay: Boolean = false,
    val action: SceneAction,
    val executeStatus: ActionExecuteStatus,
) {

    /**
     * Sets stretchIndex after delegating to the primary constructor. As a body property,
     * stretchIndex takes no part in data-class equality, hashCode, copy or toString.
     */
    constructor(
        underDelay: Boolean = false,
        action: SceneAction,
        executeStatus: ActionExecuteStatus,
        stretchIndex : Int? = null
    ): this(underDelay, action, executeStatus) {
        this@ActionExecuteResult.stretchIndex = stretchIndex
    }

    var stretchIndex : Int? = null

    val identityId: String
        get() {
            val stretch = isStretch()
            if(stretch) {
                // Example: action id A with stretchIndex 2 gives A_$&#_2. spaceBatchControl uses
                // the group's spaceInstanceId instead of the index.
                return if(action.actionExecutor == "spaceBatchControl") {
                    "${action.id}_\$&#_${spaceInstanceId}"
                } else {
                    "${action.id}_\$&#_${stretchIndex}"
                }
            }else {
                return action.id
            }
        }

    private val spaceInstanceId : String?
        get() {
            if(action.actionExecutor == "spaceBatchControl" && isStretch()) {
                return groupValue("spaceInstanceId") as? String
            }
            return null
        }

    /**
     * A null or negative index, such as -1, means the result is not stretched.
     */
    fun isStretch(): Boolean = stretchIndex?.let { it >= 0 } ?: false

    private fun groupValue(key: String) : Any? {
        // Callers check isStretch() first, so stretchIndex is non-null here. A null relation group
        // or groups yields null.
        return action.relationGroup?.groups?.get(stretchIndex!!)?.get(key)
    }


    /**
     * flatmap动作所改变的设备， 若不为flatmap动作则返回动作的entityId
     */
    val deviceId : String?
        get() {
            if (action.actionExecutor in scenarioV2BatchControlTypeArray && isStretch()) {
                return groupValue("entityId") as? String
            }
            return action.entityId
        }


    /**
     * flatmap动作所改变的dp字段， 若不为flatmap动作则返回null
     */
    val funcMultipleDPName : String?
        get() {
            if (action.actionExecutor in scenarioV2BatchControlTypeArray && isStretch()) {
                return groupValue("dpName") as? String
            }
            return null
        }


    val executorDpProperty : MutableMap<String, Any>?
        get() {
            // spaceControl reads dpProperty from the action's own readOnly extra property without
            // needing a stretch. Any other case falls back to executorProperty.
            if (action.actionExecutor == "standardBatchControl" && isStretch()) {
                return groupValue("processProperty") as? MutableMap<String, Any>
            } else if (action.actionExecutor == "spaceBatchControl" && isStretch())
                return (groupValue("readOnly") as? MutableMap<String, Any>)?.get("dpProperty") as? MutableMap<String, Any>
            else if (action.actionExecutor == "spaceControl")
                return (action.extraProperty()?.get("readOnly") as? MutableMap<String, Any>)?.get("dpProperty") as? MutableMap<String, Any>
            else
            return action.executorProperty
        }
}
