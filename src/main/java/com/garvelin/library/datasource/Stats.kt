package com.garvelin.library.datasource

/**
 * The statistics of one period (a day or a range) that a stats computer produces.
 */
interface Stats
