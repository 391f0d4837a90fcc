package com.lanravo.storage;

import android.app.AlarmManager;
import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory. Each get() pulls a Context from the provider and calls the module again, so
 * nothing is cached here.
 */
public final class LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory
    implements Factory<AlarmManager> {
  private final LanravoAssetManager.ManagerModule module;

  private final Provider<Context> contextProvider;

  public LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory(
      LanravoAssetManager.ManagerModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AlarmManager get() {
    return module.provideAlarmManager(contextProvider.get());
  }

  public static LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory create(
      LanravoAssetManager.ManagerModule module, Provider<Context> contextProvider) {
    return new LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory(module, contextProvider);
  }

  /**
   * Static entry for calling the module method directly, without going through a provider.
   */
  public static AlarmManager proxyProvideAlarmManager(LanravoAssetManager.ManagerModule instance, Context context) {
    return instance.provideAlarmManager(context);
  }
}
