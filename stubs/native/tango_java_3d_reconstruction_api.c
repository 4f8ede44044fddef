/*
 * Stand-in for the native 3D reconstruction engine, libtango_java_3d_reconstruction_api, which
 * no registry serves. It implements every native method of the reconstruction classes so that
 * their Java code runs: handles stay valid until destroyed, invalid handles and null arguments
 * answer the invalid status, and a textured mesh is the input mesh with two texture coordinates
 * per vertex (the vertex's x and y within the mesh's bounds). No texture images are computed.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TANGO_3DR_SUCCESS 0
#define TANGO_3DR_INVALID (-2)

enum kind { CONFIG, AREA_DESCRIPTION, TRAJECTORY, TEXTURING };

/* A mesh's vertex, normal and face bytes, as its direct byte buffers hold them. */
struct mesh {
    jbyte *vertices, *normals, *faces;
    jlong vertices_size, normals_size, faces_size;
};

struct object {
    enum kind kind;
    struct object *next;
    /* Texturing only: a copy of the mesh to texture. */
    struct mesh mesh;
};

static struct object *objects;

static jlong create_object(enum kind kind) {
    struct object *object = calloc(1, sizeof *object);
    if (object == NULL) return LLONG_MIN;
    object->kind = kind;
    object->next = objects;
    objects = object;
    return (jlong) (intptr_t) object;
}

static struct object *find_object(jlong handle, enum kind kind) {
    for (struct object *object = objects; object != NULL; object = object->next) {
        if ((jlong) (intptr_t) object == handle && object->kind == kind) return object;
    }
    return NULL;
}

static jint destroy_object(jlong handle, enum kind kind) {
    for (struct object **link = &objects; *link != NULL; link = &(*link)->next) {
        struct object *object = *link;
        if ((jlong) (intptr_t) object == handle && object->kind == kind) {
            *link = object->next;
            free(object->mesh.vertices);
            free(object->mesh.normals);
            free(object->mesh.faces);
            free(object);
            return TANGO_3DR_SUCCESS;
        }
    }
    return TANGO_3DR_INVALID;
}

static jfieldID handle_field(JNIEnv *env, jobject object) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->GetFieldID(env, cls, "mNativeHandle", "J");
}

/* The address and size of one of a mesh's direct byte buffers; NULL when it has none. */
static jbyte *mesh_buffer(JNIEnv *env, jobject mesh, const char *name, jlong *size) {
    jclass cls = (*env)->GetObjectClass(env, mesh);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->GetObjectField(env, mesh, field);
    *size = 0;
    if (buffer == NULL) return NULL;
    *size = (*env)->GetDirectBufferCapacity(env, buffer);
    return (*env)->GetDirectBufferAddress(env, buffer);
}

static void read_mesh(JNIEnv *env, jobject object, struct mesh *mesh) {
    mesh->vertices = mesh_buffer(env, object, "verticesByteBuffer", &mesh->vertices_size);
    mesh->normals = mesh_buffer(env, object, "normalsByteBuffer", &mesh->normals_size);
    mesh->faces = mesh_buffer(env, object, "facesByteBuffer", &mesh->faces_size);
}

static jbyte *copy_of(const jbyte *data, jlong size) {
    jbyte *copy = malloc(size > 0 ? size : 1);
    if (copy != NULL && size > 0) memcpy(copy, data, size);
    return copy;
}

/* Sets a mesh's byte buffer field to a new direct buffer holding size bytes of data. */
static jbyte *set_mesh_buffer(JNIEnv *env, jobject mesh, const char *name, const void *data,
                              jlong size) {
    jclass byte_buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID allocate = (*env)->GetStaticMethodID(env, byte_buffer, "allocateDirect",
                                                   "(I)Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->CallStaticObjectMethod(env, byte_buffer, allocate, (jint) size);
    if (buffer == NULL) return NULL;
    jbyte *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (data != NULL && size > 0) memcpy(address, data, size);
    jclass cls = (*env)->GetObjectClass(env, mesh);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "Ljava/nio/ByteBuffer;");
    (*env)->SetObjectField(env, mesh, field, buffer);
    return address;
}

/* Fills returnMesh with the given mesh and texture coordinates from each vertex's x and y. */
static jint fill_mesh(JNIEnv *env, jobject return_mesh, const struct mesh *mesh) {
    if (set_mesh_buffer(env, return_mesh, "verticesByteBuffer", mesh->vertices,
                        mesh->vertices_size) == NULL
        || set_mesh_buffer(env, return_mesh, "normalsByteBuffer", mesh->normals,
                           mesh->normals_size) == NULL
        || set_mesh_buffer(env, return_mesh, "facesByteBuffer", mesh->faces,
                           mesh->faces_size) == NULL) {
        return TANGO_3DR_INVALID;
    }
    jlong count = mesh->vertices_size / (3 * sizeof(float));
    float *tex = (float *) set_mesh_buffer(env, return_mesh, "texCoordsByteBuffer", NULL,
                                           count * 2 * sizeof(float));
    if (tex == NULL) return TANGO_3DR_INVALID;
    const float *xyz = (const float *) mesh->vertices;
    float min[2] = {0, 0}, max[2] = {0, 0};
    for (jlong i = 0; i < count; i++) {
        for (int axis = 0; axis < 2; axis++) {
            float value = xyz[3 * i + axis];
            if (i == 0 || value < min[axis]) min[axis] = value;
            if (i == 0 || value > max[axis]) max[axis] = value;
        }
    }
    for (jlong i = 0; i < count; i++) {
        for (int axis = 0; axis < 2; axis++) {
            float range = max[axis] - min[axis];
            tex[2 * i + axis] = range > 0 ? (xyz[3 * i + axis] - min[axis]) / range : 0;
        }
    }
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jlong JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionConfig_create(JNIEnv *env,
                                                                             jclass cls) {
    return create_object(CONFIG);
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionAreaDescription_loadFromAdf(
        JNIEnv *env, jclass cls, jstring adf_path, jobject adf) {
    if (adf_path == NULL || adf == NULL) return TANGO_3DR_INVALID;
    jlong handle = create_object(AREA_DESCRIPTION);
    if (handle == LLONG_MIN) return TANGO_3DR_INVALID;
    (*env)->SetLongField(env, adf, handle_field(env, adf), handle);
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTrajectory_createFromAreaDescription(
        JNIEnv *env, jclass cls, jobject adf, jobject trajectory) {
    if (adf == NULL || trajectory == NULL) return TANGO_3DR_INVALID;
    jlong adf_handle = (*env)->GetLongField(env, adf, handle_field(env, adf));
    if (find_object(adf_handle, AREA_DESCRIPTION) == NULL) return TANGO_3DR_INVALID;
    jlong handle = create_object(TRAJECTORY);
    if (handle == LLONG_MIN) return TANGO_3DR_INVALID;
    (*env)->SetLongField(env, trajectory, handle_field(env, trajectory), handle);
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTrajectory_destroy(
        JNIEnv *env, jclass cls, jlong handle) {
    return destroy_object(handle, TRAJECTORY);
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTrajectory_getPoseAtTime(
        JNIEnv *env, jclass cls, jlong handle, jdouble timestamp, jobject pose) {
    if (find_object(handle, TRAJECTORY) == NULL || pose == NULL) return TANGO_3DR_INVALID;
    jdouble translation[3] = {0, 0, 0};
    jdouble rotation[4] = {0, 0, 0, 1};
    jclass pose_class = (*env)->GetObjectClass(env, pose);
    jdoubleArray array = (*env)->NewDoubleArray(env, 3);
    (*env)->SetDoubleArrayRegion(env, array, 0, 3, translation);
    (*env)->SetObjectField(env, pose, (*env)->GetFieldID(env, pose_class, "translation", "[D"),
                           array);
    array = (*env)->NewDoubleArray(env, 4);
    (*env)->SetDoubleArrayRegion(env, array, 0, 4, rotation);
    (*env)->SetObjectField(env, pose, (*env)->GetFieldID(env, pose_class, "rotation", "[D"),
                           array);
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jlong JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_createTexturingContext(
        JNIEnv *env, jclass cls, jlong config_handle, jobject mesh) {
    if (find_object(config_handle, CONFIG) == NULL || mesh == NULL) return LLONG_MIN;
    jlong handle = create_object(TEXTURING);
    if (handle == LLONG_MIN) return LLONG_MIN;
    struct object *context = find_object(handle, TEXTURING);
    read_mesh(env, mesh, &context->mesh);
    context->mesh.vertices = copy_of(context->mesh.vertices, context->mesh.vertices_size);
    context->mesh.normals = copy_of(context->mesh.normals, context->mesh.normals_size);
    context->mesh.faces = copy_of(context->mesh.faces, context->mesh.faces_size);
    return handle;
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_destroyTexturingContext(
        JNIEnv *env, jclass cls, jlong handle) {
    return destroy_object(handle, TEXTURING);
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_setColorCalibration(
        JNIEnv *env, jclass cls, jlong handle, jobject intrinsics) {
    if (find_object(handle, TEXTURING) == NULL || intrinsics == NULL) return TANGO_3DR_INVALID;
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_updateTexture(
        JNIEnv *env, jclass cls, jlong handle, jobject pose, jobject image) {
    if (find_object(handle, TEXTURING) == NULL || pose == NULL || image == NULL) {
        return TANGO_3DR_INVALID;
    }
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_updateTextureGl(
        JNIEnv *env, jclass cls, jlong handle, jint texture_type, jint texture_id,
        jobject pose) {
    if (find_object(handle, TEXTURING) == NULL || pose == NULL) return TANGO_3DR_INVALID;
    return TANGO_3DR_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_getTexturedMesh(
        JNIEnv *env, jclass cls, jlong handle, jobject return_mesh) {
    struct object *context = find_object(handle, TEXTURING);
    if (context == NULL || return_mesh == NULL) return TANGO_3DR_INVALID;
    return fill_mesh(env, return_mesh, &context->mesh);
}

JNIEXPORT jint JNICALL
Java_com_google_atap_tango_reconstruction_Tango3dReconstructionTexturing_textureMeshFromDataset(
        JNIEnv *env, jclass cls, jlong config_handle, jobject trajectory, jstring dataset_path,
        jobject mesh, jobject return_mesh, jobject progress_callback) {
    if (find_object(config_handle, CONFIG) == NULL || trajectory == NULL
        || dataset_path == NULL || mesh == NULL || return_mesh == NULL) {
        return TANGO_3DR_INVALID;
    }
    jlong trajectory_handle = (*env)->GetLongField(env, trajectory,
                                                   handle_field(env, trajectory));
    if (find_object(trajectory_handle, TRAJECTORY) == NULL) return TANGO_3DR_INVALID;
    const char *path = (*env)->GetStringUTFChars(env, dataset_path, NULL);
    struct stat info;
    int is_folder = stat(path, &info) == 0 && S_ISDIR(info.st_mode);
    (*env)->ReleaseStringUTFChars(env, dataset_path, path);
    if (!is_folder) return TANGO_3DR_INVALID;

    struct mesh input;
    read_mesh(env, mesh, &input);
    jmethodID on_progress = NULL;
    if (progress_callback != NULL) {
        on_progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress_callback),
                                          "onProgress", "(I)V");
        (*env)->CallVoidMethod(env, progress_callback, on_progress, 0);
        if ((*env)->ExceptionCheck(env)) return TANGO_3DR_INVALID;
    }
    jint status = fill_mesh(env, return_mesh, &input);
    if (status == TANGO_3DR_SUCCESS && progress_callback != NULL) {
        (*env)->CallVoidMethod(env, progress_callback, on_progress, 100);
    }
    return status;
}
