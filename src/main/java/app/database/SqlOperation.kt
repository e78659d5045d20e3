/*
 * Abstract base for a SQL operation that doubles as a result handler. Success and error are passed
 * straight to operationResult, and getParam supplies the SQL text, its arguments and the noResult
 * flag. handleResult turns integer codes into calls on the two callbacks.
 */
package app.database

import android.graphics.Typeface
import android.view.View
import logging.Logger
import results.ResultHandler
import sqlwork.SqlStatement
import java.io.Serializable

abstract class SqlOperation(val type: Int) : ResultHandler {
    abstract val successCallback: () -> Unit
    abstract val resultCallback: (Boolean) -> Unit
    abstract fun findViewById(id: Int): View?
    abstract fun setFontSize(fontSize: Int)
    abstract fun setTypeface(typeface: Typeface?, bold: Boolean)
    abstract fun isEnabled(): Boolean
    abstract val data: Any?
    abstract val logger: Logger
    abstract fun getParam(name: String): Any?
    abstract fun isAttached(): Boolean
    abstract val id: Int?
    abstract val method: String
    abstract val operationResult: ResultHandler
    abstract fun withCallback(name: String, callback: (Any?) -> Unit): SqlOperation
    abstract fun sendBytes(fontSize: Int, boldRes: Int, largeVideo: ByteArray);

    override fun success(result: Serializable?) {
        operationResult.success(result)
    }

    override fun error(code: String?, details: HashMap<*, *>?) {
        operationResult.error(code, details)
    }

    /**
     * True only when the noResult param equals Boolean true; a missing param or any other value
     * gives false.
     */
    fun getNoResult(): Boolean {
        return getParam("noResult") == true
    }

    /**
     * Both params are cast, so a value of another type throws ClassCastException, while missing
     * ones are passed on as null.
     */
    fun buildStatement(): SqlStatement {
        return SqlStatement(getParam("sql") as String?, getParam("arguments") as List<*>?)
    }

    /**
     * -2 calls resultCallback(true), -1 calls resultCallback(false) and 1 calls successCallback;
     * any other code does nothing.
     */
    fun handleResult(item: Int) {
        if (item == -2) {
            resultCallback.invoke(true)
        } else if (item == -1) {
            resultCallback.invoke(false)
        } else if (item == 1) {
            successCallback.invoke()
        }
    }

    companion object {
        @JvmStatic
        fun describe(value: Any, message: String): String {
            return "$message value: ${value.toString()}"
        }
    }

    /**
     * Only type 5 gets the detailed form: method "query", sql "SELECT 1" and an empty argument
     * list give "query SELECT 1 []". Other types fall back to the default toString.
     */
    override fun toString(): String {
        when (type) {
            5 -> return "$method ${getParam("sql") as String?} ${getParam("arguments") as List<*>?}"
        }
        return super.toString();
    }
}
