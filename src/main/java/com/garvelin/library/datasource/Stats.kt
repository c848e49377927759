package com.garvelin.library.datasource

/**
 * What a stats computer returns: a day's (or a range's) stats of one kind.
 */
interface Stats
