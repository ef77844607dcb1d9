package org.tensorflow.lite

/**
 * A stand-in for TensorFlow Lite's Tensor (see Interpreter): an output tensor, by name only.
 */
class Tensor(private val name: String) {
    fun name() = name
}
