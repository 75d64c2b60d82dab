package com.pridavo.app.service

import android.app.Service

/** The base of the app's own services. */
abstract class AbstractAutoService : Service()
