/*
 * Unchecked exception with a no-argument constructor and one taking a message.
 */
package dv

class b_2 : RuntimeException {
    constructor() {}

    constructor(message: String) : super(message) {}
}
