/*
 * Lets subclasses build names by concatenating a package name and a suffix.
 */
package app.eq.media

abstract class ActionNameBase {
    protected fun combine(packageName: String, string: String) = "$packageName$string"
}
