package za.org.zalvatro

/** Written once in place of the one a Gradle build generates: this build is flavor giraffe. */
object BuildConfig {
    const val FLAVOR = "giraffe"
}
