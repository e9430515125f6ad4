/*
 * Static provider that hands the FlapService to SessionModule and returns the DataSource it
 * builds.
 */
package datasource

import app.magazine.DataSource
import flap.FlapService

/**
 * Provides SessionModule's [DataSource] (binding 10).
 */
object DataSourceProvider {
    @JvmStatic
    fun provide(module: SessionModule, flapService: FlapService): DataSource = module.provideDataSource(flapService)
}
