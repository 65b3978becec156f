package fr.sylelin.android.auto;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

import kotlin.jvm.internal.Intrinsics;

import fr.sylelin.android.R;

public final class SylelinAppService extends CarAppService {
    @SuppressLint("PrivateResource")
    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept any host, release builds only the allow-listed ones
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator hostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
            Intrinsics.checkNotNull(hostValidator);
            return hostValidator;
        } else {
            // Release builds accept only the hosts listed in the hosts_allowlist_sample array
            // resource.
            HostValidator allowedList = new HostValidator.Builder(getApplicationContext())
                    .addAllowedHosts(R.array.hosts_allowlist_sample)
                    .build();
            Intrinsics.checkNotNull(allowedList);
            return allowedList;
        }
    }

    @Override
    public Session onCreateSession() {
        // Every session request gets a new SylelinAppSession; no session state is shared here.
        return new SylelinAppSession();
    }
}
