package com.garvelin.garvelin

import com.garvelin.logbook.application.MyApplication

/**
 * The main flavour's Application class (the name GKConfig.getApp reads); it inherits all
 * application behaviour from MyApplication and adds no overrides.
 */
open class GarvelinApplication : MyApplication()
