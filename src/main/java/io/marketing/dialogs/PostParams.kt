/*
 * Gathers named parameters in insertion order and builds a form body from them; addParam returns
 * the same instance, so calls can chain before buildFormBody.
 */
package io.marketing.dialogs

import okhttp3.FormBody

class PostParams {

    private val methodName: String? = null
    private var params: LinkedHashMap<String, Any> = LinkedHashMap()

    fun addParam(paramName: String, param: Any): PostParams {
        // Re-adding a name replaces its value but keeps the position it was first added at.
        params[paramName] = param
        return this
    }

    fun buildFormBody(): FormBody {
        val formBodyBuilder: FormBody.Builder = FormBody.Builder()
        for ((key, valueAny) in params) {
            val value = valueAny.toString()
            // Values whose toString() is empty are left out of the body entirely.
            if (value.isNotEmpty()) {
                formBodyBuilder.add(key, value)
            }
        }

        return formBodyBuilder.build()
    }

    override fun toString(): String {
        return "Params{method_name='$methodName', args=$params}"
    }
}
