/*
 * An exception that keeps an integer status alongside its message.
 */
package net.midevio.kit.core

class ApiException(message: String, val status: Int) : Exception(message)
