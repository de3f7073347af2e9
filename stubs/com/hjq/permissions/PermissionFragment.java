package com.hjq.permissions;

import android.app.Fragment;

/**
 * Stand-in for the permission library's fragment, which no registry here serves. It is the plain
 * {@link Fragment} that H264Decoder$$ExternalSyntheticApiModelOutline0 calls
 * requestPermissions on; that method is Fragment's own.
 */
public class PermissionFragment extends Fragment {
}
