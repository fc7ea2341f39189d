/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexSorting: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

/** Only carried along with the projection; the stand-in never sorts vertices. */
public interface VertexSorting {
    VertexSorting f_276633_ = new VertexSorting() {};
}
