/*
 * Builds OpenGL filter objects from a FilterType value, loading any lookup-table bitmap and curve
 * control points the chosen filter needs. Callers pick one of two public entry points, create or
 * createLookup, each a switch that maps an enum constant to a configured GlFilter instance and
 * falls back to a pass-through-style filter for types it does not handle. Lookup-table cases
 * decode a bitmap from the app's assets through loadLutBitmap and decodeAssetBitmap. Curve cases
 * pass hand-written PointF arrays to private helpers that construct the filter and set each curve
 * in turn. No state is kept between calls, so every call builds new filter objects and decodes
 * bitmaps again.
 */
package com.galriro.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.support.annotation.RawRes;

import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.gl.image.LookupFilter;
import com.galriro.filter.gl.image.MonoFilter;
import com.galriro.filter.gl.image.SimpleFilter;
import com.galriro.filter.gl.image.ToneCurveFilter;
import com.galriro.filter.gl.preview.CurvesFilter;
import com.galriro.filter.gl.preview.ExtendedCurvesFilter;
import com.galriro.filter.gl.preview.ForestFilter;
import com.galriro.filter.gl.preview.LookupBlendFilter;
import com.galriro.filter.curve.PassthroughFilter;
import com.galriro.filter.gl.GlFilter;
import com.galriro.filter.util.AssetLoader;
import com.galriro.filter.util.StreamReader;
import com.galriro.filter.transform.CircleTransformFilter;

/**
 * Holds only static methods and no fields, so calls from any thread share no data from this class
 * itself; thread rules for the GL objects it returns belong to those classes.
 */
public class FilterFactory {
    /**
     * Returns the filter set for this entry point: lookup-blend filters for B1 to W1, a circle
     * transform, curve filters, a forest filter, or a PassthroughFilter for every other type.
     * Every branch assigns a newly constructed object, so the result is never null, though
     * constructors or asset loading may throw. The context is handed on unchanged to each
     * constructor and to asset loading.
     */
    public static GlFilter create(FilterType type, Context context) {
        GlFilter glFilter = null;
        // Switching on an enum throws NullPointerException when type is null, before any filter or
        // bitmap is built.
        switch (type) {
            // The eight lookup cases B1, M1, N1, R1, R2, F1, X1 and W1 differ only in the name
            // passed to loadLutBitmap, which must match one of its string cases exactly; all share
            // the vertex and lookup shader resources.
            case B1:
                // The bitmap is decoded here on each call, so building this filter repeatedly
                // reads and decodes the same asset again each time.
                glFilter = new LookupBlendFilter(context, loadLutBitmap("B1", context), R.raw.vertex, R.raw.lookup);
                break;
            case M1:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("M1", context), R.raw.vertex, R.raw.lookup);
                break;
            case N1:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("N1", context), R.raw.vertex, R.raw.lookup);
                break;
            case R1:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("R1", context), R.raw.vertex, R.raw.lookup);
                break;
            case R2:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("R2", context), R.raw.vertex, R.raw.lookup);
                break;
            case F1:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("F1", context), R.raw.vertex, R.raw.lookup);
                break;
            case X1:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("X1", context), R.raw.vertex, R.raw.lookup);
                break;
            case W1:
                glFilter = new LookupBlendFilter(context, loadLutBitmap("W1", context), R.raw.vertex, R.raw.lookup);
                break;
            // Unlike the other cases, this one uses the two_input_vertex shader and takes no
            // bitmap or curve data, so whatever second input circle_transform reads must come from
            // the filter object itself or its later setup.
            case Transform: {
                glFilter = new CircleTransformFilter(context, R.raw.two_input_vertex, R.raw.circle_transform);
                break;
            }
            // BlackWhite takes two full sets of four curves, each set ordered rgb, red, green,
            // blue. Only the two rgb curves depart from the identity line: the first moves (0.25,
            // 0.25) down to 0.22 and (0.75, 0.75) up to 0.83, the second uses (0.29, 0.25) and
            // (0.75, 0.76). The six channel curves are all (0,0), (0.5,0.5), (1,1).
            case BlackWhite: {
                glFilter = createExtendedCurvesFilter(context, R.raw.vertex, R.raw.chaplin,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.25f, 0.22f), new PointF(0.75f, 0.83f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.29f, 0.25f), new PointF(0.75f, 0.76f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)});
                // Without this break, control would fall into the Serenity case and replace the
                // filter just built.
                break;
            }
            // Argument order for createCurvesFilter is rgb, red, green, blue, so here only the
            // blue curve changes: its middle point sits at x 0.48, y 0.52, just above the
            // diagonal; the other three are the identity line.
            case Serenity: {
                glFilter = createCurvesFilter(context, R.raw.vertex, R.raw.serenity,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.48f, 0.52f), new PointF(1.0f, 1.0f)}
                );
                break;
            }
            // NordicForest needs no bitmap and no curves here; the forest shader resource is its
            // only configuration.
            case NordicForest: {
                glFilter = new ForestFilter(context, R.raw.vertex, R.raw.forest);
                break;
            }
            // Fresh keeps every curve within 0.03 of the diagonal: rgb has (0.49, 0.52), green
            // (0.51, 0.52), while red at (0.50, 0.50) and blue at (0.5, 0.50) lie on the identity
            // line.
            case Fresh: {
                glFilter = createCurvesFilter(context, R.raw.vertex, R.raw.refresh,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.49f, 0.52f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.50f, 0.50f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.51f, 0.52f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.50f), new PointF(1.0f, 1.0f)}
                );
                break;
            }
            // Retro leaves rgb as identity and adjusts red with (0.31, 0.30) and (0.82, 0.81),
            // green with (0.33, 0.32) and (0.82, 0.84), and blue with one middle point at (0.59,
            // 0.57).
            case Retro: {
                glFilter = createCurvesFilter(context, R.raw.vertex, R.raw.retro,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.31f, 0.30f), new PointF(0.82f, 0.81f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.33f, 0.32f), new PointF(0.82f, 0.84f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.59f, 0.57f), new PointF(1.0f, 1.0f)}
                );
                break;
            }
            // Action bends rgb with (0.25, 0.20) and (0.75, 0.77), leaves red as identity, and
            // gives green and blue small four-point curves, blue being (0.27, 0.25) and (0.77,
            // 0.75).
            case Action: {
                glFilter = createCurvesFilter(context, R.raw.vertex, R.raw.action,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.25f, 0.20f), new PointF(0.75f, 0.77f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.25f, 0.23f), new PointF(0.75f, 0.77f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.27f, 0.25f), new PointF(0.77f, 0.75f), new PointF(1.0f, 1.0f)}
                );
                break;
            }
            // Reached by every type without a case above, including all the tone-curve types such
            // as N2, Mono or Jade that only createLookup configures; they get a PassthroughFilter
            // built from the vertex and fragement resources.
            default:
                glFilter = new PassthroughFilter(context, R.raw.vertex, R.raw.fragement);
                break;
        }
        return glFilter;
    }

    /**
     * Second entry point: returns LookupFilter for the same eight lookup names, ToneCurveFilter
     * for eighteen curve types, a MonoFilter for Mono, and a SimpleFilter otherwise. Each helper
     * it calls receives a FilterType that has a case in that helper, so no path here yields null.
     * Types handled only by create, such as Transform or BlackWhite, fall to the default here.
     */
    public static GlFilter createLookup(FilterType type, Context context) {
        GlFilter glFilter = null;
        switch (type) {
            // Same assets and shaders as the lookup cases in create, but wrapped in LookupFilter
            // rather than LookupBlendFilter; a new bitmap is decoded on every call here too.
            case B1:
                glFilter = new LookupFilter(context, loadLutBitmap("B1", context), R.raw.vertex, R.raw.lookup);
                break;
            case M1:
                glFilter = new LookupFilter(context, loadLutBitmap("M1", context), R.raw.vertex, R.raw.lookup);
                break;
            case N1:
                glFilter = new LookupFilter(context, loadLutBitmap("N1", context), R.raw.vertex, R.raw.lookup);
                break;
            case R1:
                glFilter = new LookupFilter(context, loadLutBitmap("R1", context), R.raw.vertex, R.raw.lookup);
                break;
            case R2:
                glFilter = new LookupFilter(context, loadLutBitmap("R2", context), R.raw.vertex, R.raw.lookup);
                break;
            case F1:
                glFilter = new LookupFilter(context, loadLutBitmap("F1", context), R.raw.vertex, R.raw.lookup);
                break;
            case X1:
                glFilter = new LookupFilter(context, loadLutBitmap("X1", context), R.raw.vertex, R.raw.lookup);
                break;
            case W1:
                glFilter = new LookupFilter(context, loadLutBitmap("W1", context), R.raw.vertex, R.raw.lookup);
                break;
            // Curve values are written as levels over 255 to land in 0..1. For N2 the red curve
            // starts at y 35/255 ≈ 0.137 and ends at (1, 241/255 ≈ 0.945), and its points (64/255
            // ≈ 0.251, 62/255 ≈ 0.243) and (128/255 ≈ 0.502, 141/255 ≈ 0.553) sit near the
            // diagonal. The rgb curve is identity.
            case N2: {
                // The type passed along selects the fragment shader inside createToneCurveFilter,
                // so it must be the same constant as this case or the wrong shader is loaded.
                glFilter = createToneCurveFilter(context, FilterType.N2,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 35f / 255f), new PointF(64f / 255f, 62f / 255f), new PointF(128f / 255f, 141f / 255f), new PointF(192f / 255f, 205f / 255f), new PointF(255f / 255f, 241f / 255f)},
                        new PointF[]{new PointF(0f, 37f / 255f), new PointF(65f / 255f, 82f / 255f), new PointF(129f / 255f, 158f / 255f), new PointF(191f / 255f, 207f / 255f), new PointF(255f / 255f, 241f / 255f)},
                        new PointF[]{new PointF(0f, 31f / 255f), new PointF(64f / 255f, 91f / 255f), new PointF(128f / 255f, 171f / 255f), new PointF(191f / 255f, 220f / 255f), new PointF(255f / 255f, 241f / 255f)}
                );
                break;
            }
            // Nymph passes point for point the same four arrays as N2; the two filters differ only
            // by the shader resource chosen in createToneCurveFilter, nymph instead of n2.
            case Nymph: {
                glFilter = createToneCurveFilter(context, FilterType.Nymph,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 35f / 255f), new PointF(64f / 255f, 62f / 255f), new PointF(128f / 255f, 141f / 255f), new PointF(192f / 255f, 205f / 255f), new PointF(255f / 255f, 241f / 255f)},
                        new PointF[]{new PointF(0f, 37f / 255f), new PointF(65f / 255f, 82f / 255f), new PointF(129f / 255f, 158f / 255f), new PointF(191f / 255f, 207f / 255f), new PointF(255f / 255f, 241f / 255f)},
                        new PointF[]{new PointF(0f, 31f / 255f), new PointF(64f / 255f, 91f / 255f), new PointF(128f / 255f, 171f / 255f), new PointF(191f / 255f, 220f / 255f), new PointF(255f / 255f, 241f / 255f)}
                );
                break;
            }
            // WaInut's last green and blue points do not reach x 1: green ends at (254/255,
            // 235/255) and blue at (252/255 ≈ 0.988, 234/255 ≈ 0.918). This case has no braces, so
            // its locals, if any were added, would share scope with later cases.
            case WaInut:
                glFilter = createToneCurveFilter(context, FilterType.WaInut,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 37f / 255f), new PointF(64f / 255f, 71f / 255f), new PointF(128f / 255f, 144f / 255f), new PointF(191f / 255f, 203f / 255f), new PointF(1f, 236f / 255f)},
                        new PointF[]{new PointF(0f, 29f / 255f), new PointF(63f / 255f, 57f / 255f), new PointF(126f / 255f, 142f / 255f), new PointF(191f / 255f, 201f / 255f), new PointF(254f / 255f, 235f / 255f)},
                        new PointF[]{new PointF(0f, 39f / 255f), new PointF(62f / 255f, 70f / 255f), new PointF(128f / 255f, 139f / 255f), new PointF(191f / 255f, 198f / 255f), new PointF(252f / 255f, 234f / 255f)}
                );
                break;
            // Crema pins every curve at (0,0) and (1,1). Red rises above the diagonal, e.g. 63/255
            // to 81/255, while blue falls below it, e.g. 64/255 ≈ 0.251 to 41/255 ≈ 0.161 and
            // 128/255 to 95/255.
            case Crema: {
                glFilter = createToneCurveFilter(context, FilterType.Crema,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 81f / 255f), new PointF(128f / 255f, 145f / 255f), new PointF(191f / 255f, 202f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(66f / 255f, 62f / 255f), new PointF(128f / 255f, 130f / 255f), new PointF(191f / 255f, 195f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 41f / 255f), new PointF(128f / 255f, 95f / 255f), new PointF(195f / 255f, 169f / 255f), new PointF(1f, 1f)}
                );
                break;
            }
            // Film pulls the red curve down low, 63/255 ≈ 0.247 to 32/255 ≈ 0.125, then above the
            // diagonal at 191/255 to 203/255; blue starts at 13/255 and ends at 248/255.
            case Film: {
                glFilter = createToneCurveFilter(context, FilterType.Film,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 32f / 255f), new PointF(129f / 255f, 126f / 255f), new PointF(191f / 255f, 203f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 56f / 255f), new PointF(128f / 255f, 135f / 255f), new PointF(191f / 255f, 202f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 13f / 255f), new PointF(63f / 255f, 62f / 255f), new PointF(128f / 255f, 140f / 255f), new PointF(191f / 255f, 197f / 255f), new PointF(1f, 248f / 255f)}
                );
                break;
            }
            // Limelight is the one tone-curve case whose first array, the rgb curve, is not
            // identity: (0, 24/255 ≈ 0.094), (64/255, 77/255 ≈ 0.302), (128/255, 166/255 ≈ 0.651),
            // (192/255, 244/255 ≈ 0.957), (1,1). The three channel curves stay on the identity
            // line.
            case Limelight: {
                glFilter = createToneCurveFilter(context, FilterType.Limelight,
                        new PointF[]{new PointF(0f, 24f / 255f), new PointF(64f / 255f, 77f / 255f), new PointF(128f / 255f, 166f / 255f), new PointF(192f / 255f, 244f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)}
                );
                break;
            }
            // Neo stays close to the diagonal; its red curve ends at x 254/255 ≈ 0.996 with y
            // already 1, and green and blue end at (1,1).
            case Neo: {
                glFilter = createToneCurveFilter(context, FilterType.Neo,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 62f / 255f), new PointF(128f / 255f, 134f / 255f), new PointF(191f / 255f, 208f / 255f), new PointF(254f / 255f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 60f / 255f), new PointF(129f / 255f, 133f / 255f), new PointF(191f / 255f, 207f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 66f / 255f), new PointF(128f / 255f, 138f / 255f), new PointF(191f / 255f, 205f / 255f), new PointF(1f, 1f)}
                );
                break;
            }
            // Mochi lifts all three channel curves: red goes from 23/255 at x 0 to 183/255 ≈ 0.718
            // at x 128/255 ≈ 0.502, and each curve ends below 1 at about 245/255 to 247/255.
            case Mochi: {
                glFilter = createToneCurveFilter(context, FilterType.Mochi,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 23f / 255f), new PointF(63f / 255f, 87f / 255f), new PointF(128f / 255f, 183f / 255f), new PointF(191f / 255f, 224f / 255f), new PointF(1f, 247f / 255f)},
                        new PointF[]{new PointF(0f, 28f / 255f), new PointF(63f / 255f, 94f / 255f), new PointF(129f / 255f, 181f / 255f), new PointF(191f / 255f, 219f / 255f), new PointF(1f, 245f / 255f)},
                        new PointF[]{new PointF(0f, 17f / 255f), new PointF(63f / 255f, 94f / 255f), new PointF(128f / 255f, 183f / 255f), new PointF(192f / 255f, 224f / 255f), new PointF(1f, 246f / 255f)}
                );
                break;
            }
            // Blossom raises the low range, e.g. red 63/255 ≈ 0.247 to 105/255 ≈ 0.412, while red
            // ends at 247/255 and green and blue end at (1,1).
            case Blossom: {
                glFilter = createToneCurveFilter(context, FilterType.Blossom,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 105f / 255f), new PointF(128f / 255f, 159f / 255f), new PointF(192f / 255f, 210f / 255f), new PointF(1f, 247f / 255f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(65f / 255f, 92f / 255f), new PointF(130f / 255f, 151f / 255f), new PointF(191f / 255f, 206f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 110f / 255f), new PointF(129f / 255f, 166f / 255f), new PointF(192f / 255f, 212f / 255f), new PointF(1f, 1f)}
                );
                break;
            }
            // Teal caps the top of each channel: at x 1 red is 202/255 ≈ 0.792, green 219/255 ≈
            // 0.859 and blue 227/255 ≈ 0.890, with red also dipping below the diagonal at 192/255
            // to 182/255.
            case Teal: {
                glFilter = createToneCurveFilter(context, FilterType.Teal,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 67f / 255f), new PointF(129f / 255f, 135f / 255f), new PointF(192f / 255f, 182f / 255f), new PointF(1f, 202f / 255f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 81f / 255f), new PointF(128f / 255f, 157f / 255f), new PointF(191f / 255f, 203f / 255f), new PointF(1f, 219f / 255f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 87f / 255f), new PointF(129f / 255f, 171f / 255f), new PointF(191f / 255f, 213f / 255f), new PointF(1f, 227f / 255f)}
                );
                break;
            }
            // Pine drops red at the low end, 63/255 ≈ 0.247 to 45/255 ≈ 0.176, then lifts it,
            // 128/255 ≈ 0.502 to 150/255 ≈ 0.588; green and blue stay near the diagonal.
            case Pine: {
                glFilter = createToneCurveFilter(context, FilterType.Pine,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 45f / 255f), new PointF(128f / 255f, 150f / 255f), new PointF(191f / 255f, 213f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 64f / 255f), new PointF(129f / 255f, 145f / 255f), new PointF(191f / 255f, 203f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 62f / 255f), new PointF(128f / 255f, 139f / 255f), new PointF(191f / 255f, 201f / 255f), new PointF(1f, 1f)}
                );
                break;
            }
            // Sprout starts red at 25/255 and green at 4/255 ≈ 0.016, lifts the middle, e.g. green
            // 128/255 to 172/255, and ends each channel just below 1.
            case Sprout:
                glFilter = createToneCurveFilter(context, FilterType.Sprout,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 25f / 255f), new PointF(63f / 255f, 82f / 255f), new PointF(128f / 255f, 166f / 255f), new PointF(191f / 255f, 215f / 255f), new PointF(1f, 249f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(64f / 255f, 76f / 255f), new PointF(128f / 255f, 172f / 255f), new PointF(191f / 255f, 219f / 255f), new PointF(1f, 247f / 255f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 66f / 255f), new PointF(128f / 255f, 170f / 255f), new PointF(191f / 255f, 222f / 255f), new PointF(1f, 252f / 255f)}
                );
                break;
            // Mars starts red at 25/255 ≈ 0.098, then drops below the diagonal at 65/255 ≈ 0.255
            // to 44/255 ≈ 0.173; green and blue end slightly below 1.
            case Mars: {
                glFilter = createToneCurveFilter(context, FilterType.Mars,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 25f / 255f), new PointF(65f / 255f, 44f / 255f), new PointF(128f / 255f, 124f / 255f), new PointF(192f / 255f, 210f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 54f / 255f), new PointF(128f / 255f, 122f / 255f), new PointF(191f / 255f, 188f / 255f), new PointF(1f, 252f / 255f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 55f / 255f), new PointF(129f / 255f, 127f / 255f), new PointF(191f / 255f, 185f / 255f), new PointF(1f, 247f / 255f)}
                );
                break;
            }
            // Mono goes through createMonoFilter with eight arrays: rgb, red, green, blue, then a
            // second rgb, red, green, blue. The second set repeats the first point for point. The
            // rgb curve is (0,0), (175/255 ≈ 0.686, 171/255 ≈ 0.671), (1, 235/255 ≈ 0.922), and
            // each channel curve runs from 4/255 ≈ 0.016 up to 220/255 ≈ 0.863.
            case Mono:
                glFilter = createMonoFilter(context, FilterType.Mono,
                        new PointF[]{new PointF(0f, 0f), new PointF(175f / 255f, 171f / 255f), new PointF(1f, 235f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(63f / 255f, 66f / 255f), new PointF(129f / 255f, 114f / 255f), new PointF(191f / 255f, 176f / 255f), new PointF(1f, 220f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(64f / 255f, 66f / 255f), new PointF(128f / 255f, 114f / 255f), new PointF(192f / 255f, 175f / 255f), new PointF(1f, 220f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(64f / 255f, 66f / 255f), new PointF(129f / 255f, 114f / 255f), new PointF(192f / 255f, 175f / 255f), new PointF(1f, 220f / 255f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(175f / 255f, 171f / 255f), new PointF(1f, 235f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(63f / 255f, 66f / 255f), new PointF(129f / 255f, 114f / 255f), new PointF(191f / 255f, 176f / 255f), new PointF(1f, 220f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(64f / 255f, 66f / 255f), new PointF(128f / 255f, 114f / 255f), new PointF(192f / 255f, 175f / 255f), new PointF(1f, 220f / 255f)},
                        new PointF[]{new PointF(0f, 4f / 255f), new PointF(64f / 255f, 66f / 255f), new PointF(129f / 255f, 114f / 255f), new PointF(192f / 255f, 175f / 255f), new PointF(1f, 220f / 255f)}

                );
                break;
            // Kraft starts each channel well above zero, red at 42/255 ≈ 0.165 and green and blue
            // at 36/255, and ends red and green at 249/255.
            case Kraft:
                glFilter = createToneCurveFilter(context, FilterType.Kraft,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 42f / 255f), new PointF(64f / 255f, 69f / 255f), new PointF(128f / 255f, 154f / 255f), new PointF(191f / 255f, 220f / 255f), new PointF(1f, 249f / 255f)},
                        new PointF[]{new PointF(0f, 36f / 255f), new PointF(63f / 255f, 58f / 255f), new PointF(126f / 255f, 137f / 255f), new PointF(191f / 255f, 213f / 255f), new PointF(1f, 249f / 255f)},
                        new PointF[]{new PointF(0f, 36f / 255f), new PointF(64f / 255f, 52f / 255f), new PointF(128f / 255f, 116f / 255f), new PointF(191f / 255f, 191f / 255f), new PointF(1f, 237f / 255f)}
                );
                break;
            // Rinse gives all three channel curves the same end point, y 236/255 ≈ 0.925 at x 1,
            // with starting values 39/255, 42/255 and 44/255.
            case Rinse:
                glFilter = createToneCurveFilter(context, FilterType.Rinse,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 39f / 255f), new PointF(63f / 255f, 59f / 255f), new PointF(128f / 255f, 173f / 255f), new PointF(191f / 255f, 215f / 255f), new PointF(1f, 236f / 255f)},
                        new PointF[]{new PointF(0f, 42f / 255f), new PointF(64f / 255f, 62f / 255f), new PointF(128f / 255f, 176f / 255f), new PointF(192f / 255f, 216f / 255f), new PointF(1f, 236f / 255f)},
                        new PointF[]{new PointF(0f, 44f / 255f), new PointF(64f / 255f, 66f / 255f), new PointF(128f / 255f, 175f / 255f), new PointF(191f / 255f, 216f / 255f), new PointF(1f, 236f / 255f)}
                );
                break;
            // Instant's red curve starts at 48/255 ≈ 0.188 and ends at x 253/255 ≈ 0.992, y
            // 231/255 ≈ 0.906, short of x 1; green and blue end at x 1.
            case Instant:
                glFilter = createToneCurveFilter(context, FilterType.Instant,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 48f / 255f), new PointF(63f / 255f, 82f / 255f), new PointF(129f / 255f, 124f / 255f), new PointF(192f / 255f, 172f / 255f), new PointF(253f / 255f, 231f / 255f)},
                        new PointF[]{new PointF(0f, 24f / 255f), new PointF(63f / 255f, 55f / 255f), new PointF(128f / 255f, 133f / 255f), new PointF(191f / 255f, 217f / 255f), new PointF(1f, 241f / 255f)},
                        new PointF[]{new PointF(0f, 18f / 255f), new PointF(63f / 255f, 51f / 255f), new PointF(128f / 255f, 151f / 255f), new PointF(191f / 255f, 218f / 255f), new PointF(1f, 242f / 255f)}
                );
                break;
            // Xpro bends blue down strongly: (0, 18/255 ≈ 0.071), (63/255 ≈ 0.247, 43/255 ≈
            // 0.169), (129/255 ≈ 0.506, 83/255 ≈ 0.325), (191/255 ≈ 0.749, 149/255 ≈ 0.584), then
            // (1,1).
            case Xpro:
                glFilter = createToneCurveFilter(context, FilterType.Xpro,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(65f / 255f, 68f / 255f), new PointF(129f / 255f, 154f / 255f), new PointF(191f / 255f, 221f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(64f / 255f, 49f / 255f), new PointF(128f / 255f, 137f / 255f), new PointF(191f / 255f, 211f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 18f / 255f), new PointF(63f / 255f, 43f / 255f), new PointF(129f / 255f, 83f / 255f), new PointF(191f / 255f, 149f / 255f), new PointF(1f, 1f)}
                );
                break;
            // Jade drops red at x 62/255 ≈ 0.243 to 34/255 ≈ 0.133, then rises past the diagonal
            // to 153/255 at x 128/255; blue starts at 18/255.
            case Jade:
                glFilter = createToneCurveFilter(context, FilterType.Jade,
                        new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(62f / 255f, 34f / 255f), new PointF(128f / 255f, 153f / 255f), new PointF(191f / 255f, 217f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 0f), new PointF(63f / 255f, 76f / 255f), new PointF(129f / 255f, 147f / 255f), new PointF(191f / 255f, 202f / 255f), new PointF(1f, 1f)},
                        new PointF[]{new PointF(0f, 18f / 255f), new PointF(63f / 255f, 66f / 255f), new PointF(129f / 255f, 134f / 255f), new PointF(191f / 255f, 198f / 255f), new PointF(1f, 1f)}
                );
                break;
            default:
                // Returns at once rather than through glFilter, so types handled only by create,
                // such as Transform, BlackWhite or Action, get a SimpleFilter here.
                return new SimpleFilter(context, R.raw.vertex, R.raw.fragement);
        }
        return glFilter;
    }

    /**
     * Builds a ToneCurveFilter whose fragment shader resource is chosen by type and sets its four
     * curves in the order rgb, red, green, blue. Every case runs the same five statements; only
     * the raw resource id differs.
     */
    private static GlFilter createToneCurveFilter(Context context, FilterType type,
                                                  PointF[] rgbCurve,
                                                  PointF[] redCurve,
                                                  PointF[] greenCurve,
                                                  PointF[] blueCurve
    ) {
        GlFilter glFilter = null;
        // Any type without a case leaves glFilter null and returns it; createLookup only passes
        // the eighteen types listed here, so callers adding a curve type must add a case both here
        // and in createLookup.
        switch (type) {
            case N2: {
                // The casts below hold because glFilter was assigned a ToneCurveFilter on the line
                // just before.
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.n2);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            // The break sits after the block's closing brace but still ends this case; removing it
            // would let the next case overwrite the filter.
            break;
            case Nymph: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.nymph);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case WaInut: {
                // The resource name wainput differs from the enum spelling WaInut; the case label,
                // not the resource name, is what the switch matches.
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.wainput);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Crema: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.crema);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Film: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.film);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Limelight: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.limelight);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Neo: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.neo);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Mochi: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.mochi);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Blossom: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.blossom);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Teal: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.teal);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Pine: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.pine);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Sprout: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.sprout);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Mars: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.mars);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Kraft: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.kraft);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Rinse: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.rinse);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Instant: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.instant);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Xpro: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.xpro);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
            case Jade: {
                glFilter = new ToneCurveFilter(context, R.raw.vertex, R.raw.jade);
                ((ToneCurveFilter) glFilter).setRgbCurve(rgbCurve);
                ((ToneCurveFilter) glFilter).setRedCurve(redCurve);
                ((ToneCurveFilter) glFilter).setGreenCurve(greenCurve);
                ((ToneCurveFilter) glFilter).setBlueCurve(blueCurve);
            }
            break;
        }
        return glFilter;
    }

    /**
     * Builds a MonoFilter, which takes two full curve sets: the first four arrays go to the plain
     * setters, the last four to the setSecond setters, in the same rgb, red, green, blue order.
     */
    private static GlFilter createMonoFilter(Context context, FilterType type,
                                             PointF[] rgbCurve,
                                             PointF[] redCurve,
                                             PointF[] greenCurve,
                                             PointF[] blueCurve,
                                             PointF[] rgbCurve2,
                                             PointF[] redCurve2,
                                             PointF[] greenCurve2,
                                             PointF[] blueCurve2) {
        // Declared as MonoFilter rather than GlFilter so the setSecond methods can be called
        // without casts.
        MonoFilter glFilter = null;
        // Only Mono has a case; any other type skips the setters and the method returns null.
        switch (type) {
            case Mono: {
                glFilter = new MonoFilter(context, R.raw.vertex, R.raw.mono);
                glFilter.setRgbCurve(rgbCurve);
                glFilter.setRedCurve(redCurve);
                glFilter.setGreenCurve(greenCurve);
                glFilter.setBlueCurve(blueCurve);
                glFilter.setSecondRgbCurve(rgbCurve2);
                glFilter.setSecondRedCurve(redCurve2);
                glFilter.setSecondGreenCurve(greenCurve2);
                glFilter.setSecondBlueCurve(blueCurve2);
            }
            break;
        }
        return glFilter;
    }

    /**
     * Maps a short name to an asset path under filter and decodes that asset into a Bitmap.
     * Matching is exact and case sensitive, and any name without a case, such as "b1", returns
     * null without reading anything.
     */
    public static Bitmap loadLutBitmap(String name, Context context) {
        Bitmap mBitmap = null;
        // A switch on a String throws NullPointerException when name is null.
        switch (name) {
            case "W1":
                mBitmap = decodeAssetBitmap(context, "filter/c7.so");
                break;
            case "B1":
                mBitmap = decodeAssetBitmap(context, "filter/c1.so");
                break;
            case "M1":
                mBitmap = decodeAssetBitmap(context, "filter/c3.so");
                break;
            case "N1":
                mBitmap = decodeAssetBitmap(context, "filter/c4.so");
                break;
            case "R1":
                mBitmap = decodeAssetBitmap(context, "filter/c5.so");
                break;
            case "R2":
                mBitmap = decodeAssetBitmap(context, "filter/c6.so");
                break;
            case "X1":
                mBitmap = decodeAssetBitmap(context, "filter/c8.so");
                break;
            case "F1":
                mBitmap = decodeAssetBitmap(context, "filter/c2.so");
                break;
            // Normal and None fall through to one shared asset; no case in create or createLookup
            // passes either name, so only other callers reach them.
            case "Normal":
            case "None":
                mBitmap = decodeAssetBitmap(context, "filter/c9.so");
                break;
        }
        // A decoded bitmap comes back new on each call; nothing here keeps or recycles it.
        return mBitmap;
    }

    /**
     * Reads the whole asset into a byte array and decodes it in memory, so the full file and the
     * decoded bitmap are both held at once.
     */
    private static Bitmap decodeAssetBitmap(Context context, String path) {
        StreamReader streamReader = new StreamReader();
        // AssetLoader opens the asset and StreamReader gathers its bytes; how either reports a
        // missing or unreadable file is decided by those classes.
        byte[] imgBuff = streamReader.read(AssetLoader.load(context, path));
        // BitmapFactory.decodeByteArray returns null when the bytes are not an image format it can
        // decode, and that null is passed straight back to the caller.
        return BitmapFactory.decodeByteArray(imgBuff, 0, imgBuff.length);
    }

    /**
     * Builds a CurvesFilter from the given vertex and fragment resources and sets the four curves
     * in the order rgb, red, green, blue; create uses it for Serenity, Fresh, Retro and Action.
     */
    private static GlFilter createCurvesFilter(final Context context,
                                               @RawRes final int vs,
                                               @RawRes final int fs,
                                               final PointF[] rgbPoints,
                                               final PointF[] redPoints,
                                               final PointF[] greenPoints,
                                               final PointF[] bluePoints) {
        // Unlike createToneCurveFilter, the shader resources come from the caller, so one helper
        // serves every case in create that uses four curves.
        CurvesFilter glFilter = new CurvesFilter(context, vs, fs);
        glFilter.setRgbCurve(rgbPoints);
        glFilter.setRedCurve(redPoints);
        glFilter.setGreenCurve(greenPoints);
        glFilter.setBlueCurve(bluePoints);
        return glFilter;
    }

    /**
     * Builds an ExtendedCurvesFilter with two curve sets, each ordered rgb, red, green, blue; the
     * second set goes to the setSecond setters. create uses it only for BlackWhite.
     */
    private static GlFilter createExtendedCurvesFilter(final Context context,
                                                       @RawRes final int vs,
                                                       @RawRes final int fs,
                                                       final PointF[] rgbPoints,
                                                       final PointF[] redPoints,
                                                       final PointF[] greenPoints,
                                                       final PointF[] bluePoints,
                                                       final PointF[] rgbPoints2,
                                                       final PointF[] redPoints2,
                                                       final PointF[] greenPoints2,
                                                       final PointF[] bluePoints2) {
        // The shader ids come from the caller, as in createCurvesFilter, so this helper does not
        // depend on which FilterType asked for it.
        ExtendedCurvesFilter glFilter = new ExtendedCurvesFilter(context, vs, fs);
        glFilter.setRgbCurve(rgbPoints);
        glFilter.setRedCurve(redPoints);
        glFilter.setGreenCurve(greenPoints);
        glFilter.setBlueCurve(bluePoints);
        glFilter.setSecondRgbCurve(rgbPoints2);
        glFilter.setSecondRedCurve(redPoints2);
        glFilter.setSecondGreenCurve(greenPoints2);
        glFilter.setSecondBlueCurve(bluePoints2);
        return glFilter;
    }
}
