/*
 * Builds a request string of the form method/params,endParams from a method name and two argument
 * lists. Arguments are joined with commas, and string arguments are quoted and escaped when
 * stored. build then strips all quotes and escaped newlines again, so the stored fields and
 * equality keep the quoting while the output does not.
 */
package io.landaria.player.vk.api

class JsRequest(val method: String) {
    var params: String = ""
        private set

    var endParams: String = ""
        private set

    /**
     * Removes escaped quotes, literal backslash-n sequences and bare quotes, so a string sent
     * through quote loses its quotes and any newlines; for example a string a-newline-b, once
     * quoted, comes out as ab.
     */
    private fun stripQuotes(str: String) =
            str.replace("\\\"", "")
                    .replace("\\n", "")
                    .replace("\"", "")

    private fun quote(str: String) =
            "\"" + str.replace("\n", "\\n").replace("\"", "\\\"") + "\""

    /**
     * Non-strings are written with toString, so null becomes null and numbers pass unchanged;
     * setParams("a", 5) stores "a",5 with the quotes.
     */
    private fun joinParams(vararg params: Any?): String {
        val paramsBuilder = StringBuilder()
        if (params.isNotEmpty()) {
            for ((index, o) in params.withIndex()) {
                var param = o.toString()
                if (o is String) {
                    param = quote(param)
                }
                paramsBuilder.append(param)
                if (index < params.size - 1) {
                    paramsBuilder.append(",")
                }
            }
        }
        return paramsBuilder.toString()
    }

    fun setParams(vararg params: Any?): JsRequest {
        this.params = joinParams(*params)
        return this
    }

    /**
     * With params "a",5 and endParams ,1 this yields method/a,5,1.
     */
    fun build() = method + "/" + stripQuotes(params) + stripQuotes(endParams)

    fun setEndParams(vararg params: Any?): JsRequest {
        endParams = joinParams(*params)
        // The leading comma lets endParams follow params directly; with no end arguments it stays
        // empty and adds nothing.
        if (endParams.isNotEmpty()) {
            endParams = "," + endParams
        }
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JsRequest

        if (method != other.method) return false
        if (params != other.params) return false
        if (endParams != other.endParams) return false

        return true
    }

    override fun hashCode(): Int {
        var result = method.hashCode()
        result = 31 * result + params.hashCode()
        result = 31 * result + endParams.hashCode()
        return result
    }

    override fun toString(): String {
        return "JsRequest(method=$method, params='$params', endParams='$endParams')"
    }

}
