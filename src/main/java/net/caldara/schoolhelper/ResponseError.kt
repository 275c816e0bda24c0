/*
 * An exception that carries a given message text, also kept as msg.
 */
package net.caldara.schoolhelper

class ResponseError(private val msg:String) : Exception(msg){
}
