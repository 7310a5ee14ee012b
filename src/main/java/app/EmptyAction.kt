/*
 * Function object taking no arguments whose invoke call does nothing.
 */
package app

class EmptyAction:() -> Unit {
    override fun invoke() {

    }
}
