/*
 * Data holder carrying a single output string for a log.
 */
package com.calverex.smart.scene.model.log

data class OutputDetail(val output: String)
