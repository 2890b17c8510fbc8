/*
 * Pairs a non-null id with a name; equality compares both.
 */
package za.org.zalvatro.data.models

data class DevelopmentAreaKey(var id:Int, var name:String)
