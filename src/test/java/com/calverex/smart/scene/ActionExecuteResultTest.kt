/*
 * Checks how an action's execution result picks its identity, device, name and data-point values.
 * A plain action speaks for itself; a batch or space action answers through one relation group
 * chosen by an index.
 */
package com.calverex.smart.scene

import com.calverex.smart.scene.execute.model.ActionExecuteResult
import com.calverex.smart.scene.execute.model.ActionExecuteStatus
import com.calverex.smart.scene.model.action.SceneAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ActionExecuteResultTest {
  private val groups = SceneAction.RelationGroup(listOf(
    mapOf("entityId" to "dev-a", "dpName" to "Switch 1", "spaceInstanceId" to "space-7",
      "processProperty" to mutableMapOf<String, Any>("1" to true), "readOnly" to mutableMapOf<String, Any>("dpProperty" to mutableMapOf<String, Any>("2" to 50))),
    mapOf("entityId" to "dev-b", "dpName" to "Switch 2")))

  @Test
  fun aPlainActionIsItself() {
    val action = SceneAction("a1", "deviceControl", "dev-x", executorProperty = mutableMapOf("1" to false))
    val result = ActionExecuteResult(action = action, executeStatus = ActionExecuteStatus.SUCCESS)
    assertFalse(result.isStretch())
    assertEquals(listOf("a1", "dev-x", null), listOf(result.identityId, result.deviceId, result.funcMultipleDPName))
    assertEquals(mapOf("1" to false), result.executorDpProperty)
  }

  @Test
  fun aSplitBatchActionIsOneOfItsGroups() {
    // Index 1 picks the second group, so the identity is the action id joined to the index by the
    // literal "_$&#_" (the backslash only escapes the dollar sign).
    val standard = ActionExecuteResult(false, SceneAction("a2", "standardBatchControl", "dev-x", groups), ActionExecuteStatus.EXECUTING, 1)
    assertEquals(listOf("a2_\$&#_1", "dev-b", "Switch 2"), listOf(standard.identityId, standard.deviceId, standard.funcMultipleDPName))
    // For a space batch the identity ends with the group's spaceInstanceId rather than the index,
    // and the values come from readOnly.dpProperty, not processProperty.
    val space = ActionExecuteResult(false, SceneAction("a3", "spaceBatchControl", "room-1", groups), ActionExecuteStatus.FAILURE, 0)
    assertEquals(listOf("a3_\$&#_space-7", "dev-a"), listOf(space.identityId, space.deviceId))
    assertEquals(mapOf("2" to 50), space.executorDpProperty)
    val control = SceneAction("a4", "spaceControl", "room-1", extraPropertyJson = """{"readOnly":{"dpProperty":{"3":"white"}}}""")
    assertEquals(mapOf("3" to "white"), ActionExecuteResult(action = control, executeStatus = ActionExecuteStatus.SUCCESS).executorDpProperty)
    // Index -1 picks no group, and with no entity on the action the device id is null.
    assertNull(ActionExecuteResult(false, SceneAction("a5", "standardBatchControl", null, groups), ActionExecuteStatus.SUCCESS, -1).deviceId)
  }
}
