/*
 * Fixes ServerTask's type parameters to PatchMobileActivationsTask's ResponseModel and
 * RequestModel, in that order.
 */
package com.garvelin.library.servertasks.v3

import com.garvelin.networking.retrofit2.ServerTask

interface PatchMobileActivationsTaskApi: ServerTask<PatchMobileActivationsTask.ResponseModel, PatchMobileActivationsTask.RequestModel>
