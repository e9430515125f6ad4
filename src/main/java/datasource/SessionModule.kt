/*
 * Dependency module that builds the magazine notification DataSource on top of the given
 * FlapService.
 */
package datasource

import app.magazine.DataSource
import flap.FlapService

/**
 * The graph's module of the user's magazine notification subscriptions: the [DataSource] on FLAP.
 */
class SessionModule {
    fun provideDataSource(flapService: FlapService): DataSource = DataSource(flapService)
}
