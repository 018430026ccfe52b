package com.calverex.sdk.aistream.business

/**
 * Instances come only from Builder, so api and aiSolutionCode are never null here.
 */
class AgentTokenRequestParams private constructor(
    val api: String,
    val apiVersion: String?,
    val ownerId: String?,
    val aiSolutionCode: String,
    val extParams: Map<String, String>?
) {

    class Builder {
        private var api: String? = null
        private var apiVersion: String? = null
        private var ownerId: String? = null
        private var aiSolutionCode: String? = null
        /**
         * Keys are unique: a repeated key from addExtParam or addExtParams replaces the earlier
         * value.
         */
        private val extParams = mutableMapOf<String, String>()

        /**
         * Sets the API name to invoke.
         *
         * @param api API name.
         * @return This Builder instance for method chaining.
         */
        fun api(api: String) = apply { this.api = api }

        /**
         * Sets the API version.
         *
         * @param apiVersion API version.
         * @return This Builder instance for method chaining.
         */
        fun apiVersion(apiVersion: String?) = apply { this.apiVersion = apiVersion }

        /**
         * Sets the owner identifier.
         *
         * @param ownerId Owner ID.
         * @return This Builder instance for method chaining.
         */
        fun ownerId(ownerId: String?) = apply { this.ownerId = ownerId }

        /**
         * Sets the AI solution code.
         *
         * @param aiSolutionCode AI solution code.
         * @return This Builder instance for method chaining.
         */
        fun aiSolutionCode(aiSolutionCode: String) = apply { this.aiSolutionCode = aiSolutionCode }

        /**
         * Adds an extended parameter.
         *
         * @param key Parameter key.
         * @param value Parameter value.
         * @return This Builder instance for method chaining.
         */
        fun addExtParam(key: String, value: String) = apply { this.extParams[key] = value }

        /**
         * Adds multiple extended parameters.
         *
         * @param params Map of extended parameters to add.
         * @return This Builder instance for method chaining.
         */
        fun addExtParams(params: Map<String, String>) = apply { this.extParams.putAll(params) }

        /**
         * Builds an AgentTokenRequestParams instance.
         *
         * @return An AgentTokenRequestParams instance containing the configured parameters.
         * @throws IllegalStateException if required parameters (api, aiSolutionCode) are missing.
         */
        fun build(): AgentTokenRequestParams {
            // extParams is copied with toMap, so further builder calls never change a built
            // instance. An empty map becomes null, so "none added" and "empty" look the same to
            // callers.
            return AgentTokenRequestParams(
                api = api ?: throw IllegalStateException("API name is required"),
                apiVersion = apiVersion,
                ownerId = ownerId,
                aiSolutionCode = aiSolutionCode
                    ?: throw IllegalStateException("AI solution code is required"),
                extParams = if (extParams.isNotEmpty()) extParams.toMap() else null
            )
        }
    }
}
