package com.calverex.smart.scene.model.action

import com.alibaba.fastjson.JSON

/**
 * One action of a scene: its id, the executor that runs it (e.g. "standardBatchControl"), the entity
 * it acts on, the groups a batch action is split into, and the executor's properties. extraProperty
 * is kept as JSON text and read as a map.
 */
class SceneAction(
  var id: String,
  var actionExecutor: String? = null,
  var entityId: String? = null,
  var relationGroup: RelationGroup? = null,
  var executorProperty: MutableMap<String, Any>? = null,
  var extraPropertyJson: String? = null,
) {
  /** The groups of a batch action, one map of values per group. */
  class RelationGroup(var groups: List<Map<String, Any>>? = null)

  /** The extra property as a map, or null when there is none or it is not a JSON object. */
  fun extraProperty(): MutableMap<String, Any>? =
    runCatching { JSON.parseObject(extraPropertyJson ?: return null) }.getOrNull()
}
