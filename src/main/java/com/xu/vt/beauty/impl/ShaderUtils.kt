/*
 * Compiles GLSL ES sources and links them into OpenGL ES 2.0 programs, returning 0 instead of
 * throwing on any failure and deleting on that path whatever it had created. linkProgram calls
 * compileShader for both stages, and the lookup helpers and checkGlError each wrap a single GLES20
 * call. All of them must run on a thread with a current GL context.
 */
package com.xu.vt.beauty.impl

import android.opengl.GLES20

// OpenGL ES 着色器工具类 - 提供着色器编译和程序链接功能
object ShaderUtils {

    private const val TAG = "ShaderUtils"

    // 编译着色器
    fun compileShader(type: Int, source: String): Int {
        // 0 is never a valid GL object name, so it serves as the failure result here and in
        // linkProgram.
        val shader = GLES20.glCreateShader(type)
        if (shader == 0) {
            android.util.Log.e(TAG, "glCreateShader 失败: type=$type")
            return 0
        }

        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)

        // 检查编译状态
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            // The full source is logged along with the driver's info log so the reported error can
            // be matched to its line.
            android.util.Log.e(TAG, "着色器编译失败:\n$log\n源码:\n$source")
            GLES20.glDeleteShader(shader)
            return 0
        }

        return shader
    }

    // 链接顶点和片段着色器为程序对象
    fun linkProgram(vertexShaderSource: String, fragmentShaderSource: String): Int {
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
        // Each early return deletes only the objects already created, so a failed compile or link
        // leaves no shaders behind.
        if (vertexShader == 0) return 0

        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader)
            return 0
        }

        val program = GLES20.glCreateProgram()
        if (program == 0) {
            android.util.Log.e(TAG, "glCreateProgram 失败")
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            return 0
        }

        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)

        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            android.util.Log.e(TAG, "程序链接失败:\n$log")
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            return 0
        }

        // 链接成功后，着色器已被嵌入 program，可以释放
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)

        return program
    }

    // 获取 attribute 位置
    fun getAttribLocation(program: Int, name: String): Int {
        // GL returns -1 when the name is not an active attribute of the linked program, so callers
        // must check for it.
        return GLES20.glGetAttribLocation(program, name)
    }

    // 获取 uniform 位置
    fun getUniformLocation(program: Int, name: String): Int {
        // Returns -1 for a name that is not an active uniform; GL silently ignores glUniform*
        // calls made with location -1.
        return GLES20.glGetUniformLocation(program, name)
    }

    // 检查 OpenGL 错误
    fun checkGlError(op: String) {
        // glGetError returns and clears one recorded error flag per call, so this logs at most one
        // error code, in hex.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            android.util.Log.e(TAG, "GL 错误: $op -> 0x${Integer.toHexString(error)}")
        }
    }
}
