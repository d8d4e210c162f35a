package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host's render layer, which the host draws each frame. The host's meaning of the
 * constructor's arguments is not needed by the stand-in.
 */
public abstract class BeltezaRenderLayer {

    public BeltezaRenderLayer(int a, boolean b, boolean c) {
    }

    public abstract void render(GL2 gl, Vec4 eyePoint, boolean picking);
}
