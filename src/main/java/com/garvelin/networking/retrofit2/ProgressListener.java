/*
 * Single callback for upload progress, which ProgressRequestBody reports as a percentage from 0 to
 * 100.
 */
package com.garvelin.networking.retrofit2;

public interface ProgressListener{

  void updateProgress(int progress);

}
