// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// the target that opens a session with an operating mode, settings, a request and stream maps.
package u;

import K.G0_2;

import java.util.Map;

import p.z_2;

public interface i_2 {
    Object a(int operatingMode, G0_2 settings, boolean flag, z_2 request, Object extra, Map streams, Map outputs);
}
