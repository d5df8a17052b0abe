/*
 * Shader-based drawer for the plasma ring. It builds a GL program from vertex and fragment
 * sources, looks up the time, colour and resolution uniforms, and uploads them each frame in
 * updateValues. The built-in sources double as defaults: loadShaders writes them to a file when
 * none exists and then reads the file back, so an edited file replaces them. Colours live in a
 * 15-float array set through setColor and setColors. The owning widget writes the resolution array
 * directly.
 */
package com.mivoro.widgets;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import com.jaldalor.cpuinformation.utils.Utils;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.drawer.Object3DImpl;
import org.andresoviedo.util.android.GLUtil;

public class MyDrawer extends Object3DImpl
{
    /**
     * Transforms each vertex by u_MVPMatrix and passes its xy, offset by 0.5, as v_uv. The
     * fragment shader below works from gl_FragCoord and u_resolution instead.
     */
    public static final String vertexShaderCode = "uniform mat4 u_MVPMatrix;\n" +
            "attribute vec4  a_Position;\n" +
            "uniform   float u_time;\n" +
            "uniform   vec3  u_colors[5];\n" +
            "uniform   vec2  u_resolution;\n" +
            "varying   vec2  v_uv;\n" +
            "void main() {\n" +
            "  gl_Position  = u_MVPMatrix * a_Position;\n" +
            "  v_uv = a_Position.xy + vec2(0.5);\n" +
            "}";

    /**
     * The fragment shader maps screen coordinates to -1..1 and corrects them for aspect ratio with
     * r = width / height and d = 1.7 - 2.75 * r; for example, 1080 by 1920 gives r 0.5625 and d
     * about 0.153. It then adds four noise-warped circles coloured by u_colors[0] to u_colors[3].
     * Each circle's strength is 0.003 divided by the distance from its radius and is cut to zero
     * below 0.1, which keeps only a thin band. The output alpha is that strength.
     */
    public static String fragmentShaderCode = "//Sam Ward @SamWardFX\n" +
            "//shield shader for bombasm\n" +
            "//special thanks to Alex Rowe: check out http://shaders.example/energy-field/\n" +
            "\n" +
            "#ifdef GL_ES\n" +
            "precision highp float;\n" +
            "#endif\n" +
            "\n" +
            "\n" +
            "uniform float u_time;\n" +
            "uniform vec3  u_colors[5];\n" +
            "uniform vec2  u_resolution;\n" +
            "\n" +
            "#define _Color vec3( 1.0,0.9, 0.4 );\n" +
            "#define _Radius 0.11\n" +
            "#define _Radius2 0.11\n" +
            "#define _PulseSpeed 0.5\n" +
            "#define _Intensity 0.01\n" +
            "#define _Frequency 30.0\n" +
            "\n" +
            "float hash( float n ) { return fract(sin(n)*753.5453123); }\n" +
            "// Slight modification of iq's noise function.\n" +
            "\n" +
            "float noise( in vec2 x )\n" +
            "{\n" +
            "  vec2 p = floor(x);\n" +
            "  vec2 f = fract(x);\n" +
            "  f = f*f*(3.0-2.0*f);\n" +
            "\n" +
            "  float n = p.x + p.y*157.0;\n" +
            "  return mix(\n" +
            "    mix( hash(n+ 0.0), hash(n+ 1.0),f.x),\n" +
            "    mix( hash(n+157.0), hash(n+158.0),f.x),\n" +
            "  f.y );\n" +
            "}\n" +
            "\n" +
            "float fbm(vec2 p, vec3 a)\n" +
            "{\n" +
            "  float v = 0.0;\n" +
            "  v += noise(p*a.x)*.5;\n" +
            "  v += noise(p*a.y)*.25;\n" +
            "  v += noise(p*a.z)*.125;\n" +
            "  return v;\n" +
            "}\n" +
            "\n" +
            "vec4 WeirdCircle(vec2 uv, float radius, float thickness, float intensity, vec3 fbmOffset, float t2, vec3 color)\n" +
            "{\n" +
            "  float dist = length(uv);\n" +
            "  float aTan = atan(uv.y/uv.x);\n" +
            "  float t1 = intensity *sin(aTan * _Frequency + u_time *t2) * 0.5 + 0.5 + fbm(uv,fbmOffset) * 0.15; // weird scaling going on here\n" +
            "  float warp = mix(0.0, 0.5, t1);\n" +
            "  float effector = thickness*abs(0.003/((dist) - (radius + warp))); // the effector dithers out the color so it looks lasery.\n" +
            "//  color *= effector;\n" +
            "  if ( effector < 0.1 )  {\n" +
            "       effector = 0.0;\n" +
            "  }\n" +
            "  color *= effector;\n" +
            "  return vec4 ( color, effector ); //  color * effector;\n" +
            "}\n" +
            "\n" +
            "void main( void )\n" +
            "{\n" +
            "//  vec2 res = vec2( 600.0, 2300.0 ); //  = u_resolution;\n" +
            "//vec2 res = vec2 ( 1080.0, 1848.0 );\n" +
            "  vec2 res = u_resolution;\n" +
            "\n" +
            "  float r = res.x / res.y;\n" +
            "  // Linear algebra\n" +
            "  float d = 1.7 -2.75 * r;\n" +
            "\n" +
            "  vec2 uv  = ( gl_FragCoord.xy / res.xy ) * 2.0 - 1.0;\n" +
            "  uv.x *= r;\n" +
            "  uv.y -= 0.252 - d/10.0;\n" +
            "  uv.x *= (1.0+d);\n" +
            "  uv.y *= (1.0+d);\n" +
            "  vec4 finalColor = vec4( 0.0 );\n" +
            "\n" +
            "  finalColor += WeirdCircle ( uv, _Radius,       1.0, _Intensity, vec3( 200, 100, 50),  -10.0, u_colors[0] );\n" +
            "  finalColor += WeirdCircle ( uv, _Radius,       1.0, _Intensity, vec3( 90, 15, 1),       1.0, u_colors[1] );\n" +
            "  finalColor += WeirdCircle ( uv, _Radius2,      1.0, _Intensity, vec3(30, 6, 5),         5.0, u_colors[2] );\n" +
            "  finalColor += WeirdCircle ( uv, _Radius2-0.10, 1.0, _Intensity * 2.0, vec3(100,100,100),4.0, u_colors[3] );\n" +
            "//  finalColor += WeirdCircle(uv, _Radius2-0.1,  0.1, _Intensity, vec3(200,200,200),      4.0, u_colors[4] );\n" +
            "  gl_FragColor = finalColor;\n" +
            "}\n";

    public static String defaultFragmentCode(){ return fragmentShaderCode; }
    public static String defaultVertexCode(){ return vertexShaderCode; }

    /**
     * Each location stays -1 until the constructor looks it up; OpenGL ES ignores glUniform calls
     * made with location -1.
     */
    public int mResolutionLocation  = -1;
    public int mGlobalTimeLocation  = -1;
    public int mColorLocation       = -1;

    /**
     * Reference point for u_time; updateValues moves it forward to keep the value small.
     */
    public long mStartTime = System.currentTimeMillis();

    /**
     * Viewport size sent to u_resolution. It stays 1000 by 1000 until the widget's surface-changed
     * callback writes the real size.
     */
    public float mResolution[] = {1000,1000};
    /**
     * Five RGB triples matching the uniform vec3 u_colors[5]; components above 1 are accepted. The
     * default fragment shader reads only the first four.
     */
    public float mRingColors[] = {0.3f,0.5f,2.5f,
                                  0.8f,0.5f,0.0f,
                                  2.3f,0.5f,0.5f,
                                  0.12f,0.15f,2.0f,
                                  0.1f,0.1f,0.2f};

    public MyDrawer(String vertexShaderCode, String fragmentShaderCode)
    {
        // The superclass receives the sources and the attribute and uniform names, and provides
        // the mProgram handle used below.
        super("VPlas",vertexShaderCode,fragmentShaderCode,
                "a_Position",
                "u_time",
                "u_resolution",
                "u_colors");


        GLES20.glUseProgram(mProgram);
        // glDepthFunc is context-wide state, so GL_ALWAYS stays in effect for every later draw,
        // not only for this program.
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);

        mGlobalTimeLocation = GLES20.glGetUniformLocation(mProgram, "u_time");
        GLUtil.checkGlError("glGetUniformLocation");

        mColorLocation = GLES20.glGetUniformLocation(mProgram, "u_colors");
        GLUtil.checkGlError("glGetUniformLocation");

        mResolutionLocation = GLES20.glGetUniformLocation(mProgram, "u_resolution");
        GLUtil.checkGlError("glGetUniformLocation");

        // Log the external storage root directory
        Log.i("PROGRAM", " Root dir = " + Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * A type of 0 selects the vertex default and any other value selects the fragment default. A
     * missing file is written with that default first, and an existing file is never overwritten,
     * so edits to it persist.
     */
    public static String loadShaders(Context context, String fileName,int type)
    {
        final String defaultCode = type==0 ? MyDrawer.defaultVertexCode() : MyDrawer.defaultFragmentCode();

        if ( !Utils.fileExists(fileName) )
        {
            Utils.writeFile(context,fileName, defaultCode);
            Log.i("PROGRAM", "Writing to " + fileName + " file");
        }
        return Utils.readFile(context,fileName);
    }

    public void setColor(int section,float r,float g,float b)
    {
        // Each section takes three floats, so section 4 starts at index 12. Section 5 gives 15,
        // which is past length - 2 = 13, so the call returns without writing.
        int idx = section*3;

        if (idx>mRingColors.length-2)
            return;

        mRingColors[idx++] = r;
        mRingColors[idx++] = g;
        mRingColors[idx++] = b;
    }

    public void setColors(float r,float g,float b)
    {
        // Overwrites all five triples with one colour, replacing the built-in defaults.
        for(int i = 0;i<5;i++){
            setColor(i,r,g,b);
        }
    }

    @Override
    public boolean supportsColors()
    {
        return false;
    }

    public void updateValues()
    {
        long elapsed = System.currentTimeMillis() - mStartTime;
        // Seconds since mStartTime, sent as u_time.
        final float totalTime = elapsed / 1000.0f;

        // After three minutes the start time moves to one second before now, so the next frame
        // sends about 1.0. This frame still sends the full elapsed value, e.g. 180.5.
        if(elapsed>(1000*60*3))
        {
            mStartTime = System.currentTimeMillis() - 1000;
        }

        // Uniform calls act on the program in use, so this program is bound again before they run.
        GLES20.glUseProgram(mProgram);

        GLES20.glUniform1f(mGlobalTimeLocation, totalTime);
        // A count of 5 reads all 15 floats of mRingColors; a count of 1 reads both resolution
        // floats.
        GLES20.glUniform3fv(mColorLocation,5,FloatBuffer.wrap(mRingColors));
        GLES20.glUniform2fv(mResolutionLocation,1,FloatBuffer.wrap(mResolution));
    }
}
