/*
 * Contract for shader array buffers: upload a range or everything, bind to a shader slot, unbind,
 * close.
 */
package yesman.epicfight.client.renderer.shader.compute.backend.buffers;

public interface IArrayBufferProxy {
    public void updateFromTo(int from, int to);
    public void bindBufferBase(int indexInShader);
    public void unbind();
    public void updateAll();
    public void close();
}
