/*
 * Lets listeners register with a host to be told when the back button is intercepted, and
 * unregister again.
 */
package com.talvetix.weei;

public interface BackButtonInterceptorInterface {
   interface OnBackButtonInterceptedInterface {
      void onBackButtonIntercepted();
   }

   void addBackButtonInterceptor(OnBackButtonInterceptedInterface listener);

   void removeBackButtonInterceptor(OnBackButtonInterceptedInterface listener);
}
