/*
 * Unpacks five array entries, the last one nullable, into AgentFileRequest.send.
 */
package eu.galtenia.yourbrume

class SendAgentFileInvoker : (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any? = AgentFileRequest.send(
  it[0] as String,
  it[1] as String,
  it[2] as String,
  it[3] as String,
  it[4] as String?,
)
}
