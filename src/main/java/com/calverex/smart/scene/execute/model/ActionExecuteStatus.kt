package com.calverex.smart.scene.execute.model

/** Where one executed scene action stands. */
enum class ActionExecuteStatus {
  EXECUTING,
  SUCCESS,
  FAILURE,
}
