/*
 * Pairs the HTTP status code with the error message of a failed request.
 */
package dev.cringe.nachtirc.net

class ApiException(message: String, val code: Int) : Exception(message)
