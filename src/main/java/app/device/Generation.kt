/*
 * Device generations; the TBot1, Z70 and ZVC4050R models report GEN_TWO.
 */
package app.device

/** Device generation. */
enum class Generation {
    GEN_ONE,
    GEN_ONE_S,
    GEN_TWO,
    ;
}
