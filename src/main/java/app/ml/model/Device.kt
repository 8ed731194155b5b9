package app.ml.model

/** Where a TF Lite model runs. */
enum class Device { CPU, GPU, NNAPI }
