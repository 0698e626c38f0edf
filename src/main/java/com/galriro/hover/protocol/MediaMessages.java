/*
 * Protocol buffer lite messages for a media listing. MediaList holds repeated MediaEntry messages
 * in field 9. Each entry has a start time (7), a Pose (8) and an end time (10). A Pose has an
 * orientation Quaternion (5) plus yaw (6) and pitch (7) floats, and a Quaternion has four floats
 * in fields 1 to 4. Each class keeps a frozen shared default instance and answers the runtime
 * through dynamicMethod. parseFrom has the runtime fill a fresh instance via MERGE_FROM_STREAM,
 * reading nested messages with their own parsers; writeTo and getSerializedSize both skip zero and
 * absent fields.
 */
package com.galriro.hover.protocol;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Serves only as a namespace for the message classes; it holds no state of its own.
 */
public final class MediaMessages {


    /**
     * Top-level message; its list of entries is empty until something is parsed into it.
     */
    public static final class MediaList extends GeneratedMessageLite<MediaList, MediaList.MediaListBuilder>
            implements MediaListOrBuilder {
        /**
         * Shared instance returned for GET_DEFAULT_INSTANCE and used as the template for the
         * parser and builders.
         */
        private static final MediaList defaultInstance = new MediaList();

        static {
            // Freezing runs before any use, and it makes the entries list reject additions, so no
            // caller can change the shared default.
            defaultInstance.makeImmutable();
        }

        public static final class MediaListBuilder extends GeneratedMessageLite.Builder<MediaList, MediaListBuilder>
                implements MediaListOrBuilder {
            /**
             * Private constructor: builders come from the runtime's NEW_BUILDER request, and each
             * starts from the frozen default instance.
             */
            private MediaListBuilder() {
                super(defaultInstance);
            }

        }

        /**
         * One listed media item, with two times and an optional Pose.
         */
        public static final class MediaEntry
                extends GeneratedMessageLite<MediaEntry, MediaEntry.MediaEntryBuilder>
                implements MediaEntryOrBuilder {
            private static final MediaEntry defaultInstance = new MediaEntry();

            static {
                defaultInstance.makeImmutable();
            }

            public static final class MediaEntryBuilder
                    extends GeneratedMessageLite.Builder<MediaEntry, MediaEntryBuilder>
                    implements MediaEntryOrBuilder {
                private MediaEntryBuilder() {
                    super(defaultInstance);
                }

            }

            private MediaEntry() {
            }

            /**
             * Written with writeInt64 as a signed varint; a negative value takes ten bytes on the
             * wire.
             */
            private long startTime_;

            /**
             * Null means no pose was read. getPose substitutes the Pose default instance, so
             * readers never receive null.
             */
            private MediaMessages.Pose p_;

            /**
             * Sent as an unsigned varint; readUInt64 hands back the same 64-bit pattern in a Java
             * long.
             */
            private long endTime_;


            public long getEndTime() {
                return endTime_;
            }

            public MediaMessages.Pose getPose() {
                return p_ == null ? MediaMessages.Pose.getDefaultInstance() : p_;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // Fields go out in ascending order 7, 8, 10. A zero time is left out entirely and
                // reads back as 0, so a sent zero cannot be told apart from an absent field.
                if (startTime_ != 0L) {
                    output.writeInt64(7, startTime_);
                }
                if (p_ != null) {
                    // writeMessage emits the tag, then the Pose's getSerializedSize as a length
                    // prefix, then the Pose body. That prefix is correct only while Pose.writeTo
                    // and Pose.getSerializedSize agree.
                    output.writeMessage(8, getPose());
                }
                if (endTime_ != 0L) {
                    output.writeUInt64(10, endTime_);
                }
            }

            @Override
            public int getSerializedSize() {
                // memoizedSerializedSize is -1 until the first computation; after that the cached
                // total is returned. Each condition below mirrors writeTo. For example, endTime_ 1
                // alone gives 2 bytes: one tag byte plus one varint byte.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (startTime_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(7, startTime_);
                }
                if (p_ != null) {
                    size += CodedOutputStream.computeMessageSize(8, getPose());
                }
                if (endTime_ != 0L) {
                    size += CodedOutputStream.computeUInt64Size(10, endTime_);
                }
                memoizedSerializedSize = size;
                return size;
            }

            /**
             * Single entry point through which the protobuf-lite runtime requests each operation.
             * arg0 and arg1 carry that operation's inputs, and any request not handled here throws
             * UnsupportedOperationException.
             */
            @Override
            protected final Object dynamicMethod(MethodToInvoke method,
                                     Object arg0, Object arg1) {
                switch (method) {
                    // Gives the runtime a fresh, unfrozen instance to fill while parsing or
                    // merging.
                    case NEW_MUTABLE_INSTANCE: {
                        return new MediaEntry();
                    }
                    // Any non-null answer tells the runtime the message is initialized. No field
                    // here is required, and the default instance is never null, so every entry
                    // passes.
                    case IS_INITIALIZED: {
                        return defaultInstance;
                    }
                    case MAKE_IMMUTABLE: {
                        return null;
                    }
                    case NEW_BUILDER: {
                        return new MediaEntryBuilder();
                    }
                    // Presence is judged as value != 0. Under the merge visitor, a non-zero time
                    // in other replaces this one, while a zero in other keeps this value. For
                    // example, this.endTime_ 5 stays 5 when other has 0 and becomes 9 when other
                    // has 9.
                    case VISIT: {
                        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                        MediaEntry other = (MediaEntry) arg1;
                        startTime_ = visitor.visitLong(startTime_ != 0L, startTime_,
                                other.startTime_ != 0L, other.startTime_);
                        endTime_ = visitor.visitLong(endTime_ != 0L, endTime_,
                                other.endTime_ != 0L, other.endTime_);
                        // The nested Pose is handed to the visitor, which handles either side
                        // being null.
                        p_ = (MediaMessages.Pose) visitor.visitMessage(p_, other.p_);
                        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {

                        }
                        return this;
                    }
                    // Reads one tag per pass. Each tag packs the field number and wire type as
                    // number << 3 | type.
                    case MERGE_FROM_STREAM: {
                        CodedInputStream input = (CodedInputStream) arg0;
                        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                        boolean done = false;
                        while (!done) {
                            try {
                                int tag = input.readTag();
                                switch (tag) {
                                    // readTag returns 0 at end of input, which ends the loop.
                                    case 0:
                                        done = true;
                                        break;
                                    default: {
                                        // Unknown fields are skipped and not kept. skipField
                                        // returns false on an end-group tag, which also ends the
                                        // loop.
                                        if (!input.skipField(tag)) {
                                            done = true;
                                        }
                                        break;
                                    }
                                    // 56 = 7 << 3 | 0, which is field 7 as a varint.
                                    case 56: {
                                        startTime_ = input.readInt64();
                                        break;
                                    }
                                    // 66 = 8 << 3 | 2, which is field 8, length-delimited. If the
                                    // field occurs twice, the later Pose is merged onto the
                                    // earlier one through a builder rather than replacing it, as
                                    // protobuf requires for singular message fields.
                                    case 66: {
                                        MediaMessages.Pose.PoseBuilder subBuilder = null;
                                        if (p_ != null) {
                                            subBuilder = p_.toBuilder();
                                        }
                                        p_ = (MediaMessages.Pose) input.readMessage(
                                                MediaMessages.Pose.getParser(), extensionRegistry);
                                        if (subBuilder != null) {
                                            subBuilder.mergeFrom(p_);
                                            p_ = subBuilder.buildPartial();
                                        }
                                        break;
                                    }
                                    // 80 = 10 << 3 | 0, which is field 10 as a varint.
                                    case 80: {
                                        endTime_ = input.readUInt64();
                                        break;
                                    }
                                }
                            } catch (InvalidProtocolBufferException ex) {
                                // dynamicMethod declares no checked exceptions, so the parse error
                                // leaves wrapped in a RuntimeException. The partly filled message
                                // is attached for inspection, and the runtime's parse entry points
                                // unwrap it again.
                                throw new RuntimeException(ex.setUnfinishedMessage(this));
                            } catch (IOException ex) {
                                // A plain I/O failure is converted to the protobuf exception type,
                                // keeping its message text, and then wrapped the same way.
                                throw new RuntimeException(new InvalidProtocolBufferException(
                                        ex.getMessage()).setUnfinishedMessage(this));
                            } finally {

                            }
                        }
                    }
                    // MERGE_FROM_STREAM has no return of its own. Once its loop ends, control
                    // falls into this case and returns the default instance.
                    case GET_DEFAULT_INSTANCE: {
                        return defaultInstance;
                    }
                    case GET_PARSER: {
                        // PARSER is volatile so that a thread seeing it non-null outside the lock
                        // also sees a fully built parser. The second check inside the lock stops
                        // two threads from both creating one.
                        if (PARSER == null) {    // Double-checked locking.
                            synchronized (MediaEntry.class) {
                                if (PARSER == null) {
                                    PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<
                                            MediaEntry>(defaultInstance);
                                }
                            }
                        }
                        return PARSER;
                    }
                }
                throw new UnsupportedOperationException();
            }
            private static volatile Parser<MediaEntry> PARSER;

            /**
             * getParserForType goes back through dynamicMethod with GET_PARSER, so every caller
             * shares the one lazily built parser.
             */
            public static Parser<MediaEntry> getParser() {
                return defaultInstance.getParserForType();
            }
        }

        /**
         * Marker interface only; it adds no accessors beyond MessageLiteOrBuilder.
         */
        public interface MediaEntryOrBuilder extends MessageLiteOrBuilder {
        }

        /**
         * Starts with the runtime's shared empty list. The stream reader swaps in a modifiable
         * copy before the first add.
         */
        private MediaList() {
            entries = emptyProtobufList();
        }

        private Internal.ProtobufList<MediaMessages.MediaList.MediaEntry> entries;
        /**
         * Returns the internal list itself, not a copy; once the message is frozen, the list
         * refuses changes.
         */
        public java.util.List<MediaMessages.MediaList.MediaEntry> getEntriesList() {
            return entries;
        }


        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Each entry is written as its own field-9 record with a length prefix, in list order.
            // An empty list writes nothing.
            for (int i = 0; i < entries.size(); i++) {
                output.writeMessage(9, entries.get(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            // Sums each entry's tag, length prefix and body. For example, one entry with every
            // field zero costs 2 bytes: a tag byte plus a zero length byte.
            for (int i = 0; i < entries.size(); i++) {
                size += CodedOutputStream.computeMessageSize(9, entries.get(i));
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Throws InvalidProtocolBufferException for malformed input. An empty array stops at the
         * first tag, which is 0, and yields a message with no entries.
         */
        public static MediaMessages.MediaList parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(defaultInstance, data);
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new MediaMessages.MediaList();
                }
                case IS_INITIALIZED: {
                    return defaultInstance;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes the list so parsed messages and the default instance reject later
                    // additions; that is why the stream reader checks isModifiable before adding.
                    entries.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new MediaListBuilder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    MediaMessages.MediaList other = (MediaMessages.MediaList) arg1;
                    // Under the merge visitor, other's entries are appended to this list rather
                    // than replacing it.
                    entries = visitor.visitList(entries, other.entries);
                    if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                                // 74 = 9 << 3 | 2, which is one length-delimited MediaEntry. Each
                                // occurrence is appended in stream order, even when other fields
                                // are interleaved between entries.
                                case 74: {
                                    // The empty default list and frozen lists are not modifiable.
                                    // The list is copied once here, and later adds go to that
                                    // copy.
                                    if (!entries.isModifiable()) {
                                        entries = mutableCopy(entries);
                                    }
                                    entries.add(
                                            input.readMessage(MediaMessages.MediaList.MediaEntry.getParser(), extensionRegistry));
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException ex) {
                            throw new RuntimeException(ex.setUnfinishedMessage(this));
                        } catch (IOException ex) {
                            throw new RuntimeException(new InvalidProtocolBufferException(
                                    ex.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }
                }
                case GET_DEFAULT_INSTANCE: {
                    return defaultInstance;
                }
                case GET_PARSER: {
                    if (PARSER == null) {    // Double-checked locking.
                        synchronized (MediaMessages.MediaList.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<MediaMessages.MediaList>(defaultInstance);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }
        private static volatile Parser<MediaMessages.MediaList> PARSER;
    }

    public interface MediaListOrBuilder extends MessageLiteOrBuilder {
    }


    /**
     * Orientation held as a nested quaternion, plus separate yaw and pitch floats.
     */
    public static final class Pose extends GeneratedMessageLite<Pose, Pose.PoseBuilder>
            implements PoseOrBuilder {
        private static final Pose defaultInstance = new Pose();

        static {
            defaultInstance.makeImmutable();
        }

        /**
         * Used by MediaEntry.getPose when no pose was read, so readers get zeros instead of null.
         */
        public static Pose getDefaultInstance() {
            return defaultInstance;
        }

        public static final class PoseBuilder extends GeneratedMessageLite.Builder<Pose, PoseBuilder>
                implements PoseOrBuilder {
            private PoseBuilder() {
                super(defaultInstance);
            }

        }

        /**
         * Four float components, each optional and sent only when non-zero.
         */
        public static final class Quaternion
                extends GeneratedMessageLite<Quaternion, Quaternion.QuaternionBuilder>
                implements QuaternionOrBuilder {
            private static final Quaternion defaultInstance = new Quaternion();

            static {
                defaultInstance.makeImmutable();
            }

            public static Quaternion getDefaultInstance() {
                return defaultInstance;
            }

            public static final class QuaternionBuilder
                    extends GeneratedMessageLite.Builder<Quaternion, QuaternionBuilder>
                    implements QuaternionOrBuilder {
                private QuaternionBuilder() {
                    super(defaultInstance);
                }

            }

            private Quaternion() {
            }

            // optional float quat_x = 1;
            private float quatX;

            // optional float quat_y = 2;
            private float quatY;

            // optional float quat_z = 3;
            private float quatZ;

            // optional float quat_w = 4;
            private float quatW;


            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // A component is written only when it is not equal to 0F. Because -0.0F compares
                // equal to 0F, it is skipped too and reads back as 0.0F. Each written float costs
                // five bytes: one tag byte and four fixed bytes.
                if (quatX != 0F) {
                    output.writeFloat(1, quatX);
                }
                if (quatY != 0F) {
                    output.writeFloat(2, quatY);
                }
                if (quatZ != 0F) {
                    output.writeFloat(3, quatZ);
                }
                if (quatW != 0F) {
                    output.writeFloat(4, quatW);
                }
            }

            @Override
            public int getSerializedSize() {
                // A quaternion with all four components set takes 20 bytes (4 × 5); one with all
                // components zero takes 0 bytes.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (quatX != 0F) {
                    size += CodedOutputStream.computeFloatSize(1, quatX);
                }
                if (quatY != 0F) {
                    size += CodedOutputStream.computeFloatSize(2, quatY);
                }
                if (quatZ != 0F) {
                    size += CodedOutputStream.computeFloatSize(3, quatZ);
                }
                if (quatW != 0F) {
                    size += CodedOutputStream.computeFloatSize(4, quatW);
                }
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected final Object dynamicMethod(MethodToInvoke method,
                                     Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE: {
                        return new Quaternion();
                    }
                    case IS_INITIALIZED: {
                        return defaultInstance;
                    }
                    case MAKE_IMMUTABLE: {
                        return null;
                    }
                    case NEW_BUILDER: {
                        return new QuaternionBuilder();
                    }
                    // Uses the same presence rule as writeTo: a zero component counts as unset, so
                    // a merge never overwrites a non-zero value with zero.
                    case VISIT: {
                        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                        Quaternion other = (Quaternion) arg1;
                        quatX = visitor.visitFloat(quatX != 0F, quatX,
                                other.quatX != 0F, other.quatX);
                        quatY = visitor.visitFloat(quatY != 0F, quatY,
                                other.quatY != 0F, other.quatY);
                        quatZ = visitor.visitFloat(quatZ != 0F, quatZ,
                                other.quatZ != 0F, other.quatZ);
                        quatW = visitor.visitFloat(quatW != 0F, quatW,
                                other.quatW != 0F, other.quatW);
                        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {

                        }
                        return this;
                    }
                    case MERGE_FROM_STREAM: {
                        CodedInputStream input = (CodedInputStream) arg0;
                        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                        boolean done = false;
                        while (!done) {
                            try {
                                int tag = input.readTag();
                                switch (tag) {
                                    case 0:
                                        done = true;
                                        break;
                                    default: {
                                        if (!input.skipField(tag)) {
                                            done = true;
                                        }
                                        break;
                                    }
                                    // 13 = 1 << 3 | 5, which is field 1 as a fixed 32-bit value.
                                    // 21, 29 and 37 follow the same pattern for fields 2, 3 and 4.
                                    case 13: {
                                        quatX = input.readFloat();
                                        break;
                                    }
                                    case 21: {
                                        quatY = input.readFloat();
                                        break;
                                    }
                                    case 29: {
                                        quatZ = input.readFloat();
                                        break;
                                    }
                                    case 37: {
                                        quatW = input.readFloat();
                                        break;
                                    }
                                }
                            } catch (InvalidProtocolBufferException ex) {
                                throw new RuntimeException(ex.setUnfinishedMessage(this));
                            } catch (IOException ex) {
                                throw new RuntimeException(new InvalidProtocolBufferException(
                                        ex.getMessage()).setUnfinishedMessage(this));
                            } finally {
                            }
                        }
                    }
                    // Reached from MERGE_FROM_STREAM by falling through, as in the other messages.
                    case GET_DEFAULT_INSTANCE: {
                        return defaultInstance;
                    }
                    case GET_PARSER: {
                        if (PARSER == null) {    // Double-checked locking.
                            synchronized (Quaternion.class) {
                                if (PARSER == null) {
                                    PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<
                                            Quaternion>(defaultInstance);
                                }
                            }
                        }
                        return PARSER;
                    }
                }
                throw new UnsupportedOperationException();
            }
            private static volatile Parser<Quaternion> PARSER;

            /**
             * Used by Pose's stream reader to parse the nested orientation.
             */
            public static Parser<Quaternion> getParser() {
                return defaultInstance.getParserForType();
            }
        }

        public interface QuaternionOrBuilder extends MessageLiteOrBuilder {
        }

        private Pose() {
        }

        /**
         * Null when absent; getOrientation substitutes the Quaternion default instance.
         */
        private MediaMessages.Pose.Quaternion orientation_;

        // optional float yaw = 6;
        private float yaw_;

        // optional float pitch = 7;
        private float pitch_;

        public Quaternion getOrientation() {
            return orientation_ == null ?
                    Quaternion.getDefaultInstance() : orientation_;
        }

        // optional float yaw = 6;
        public float getYaw() {
            return yaw_;
        }

        // optional float pitch = 7;
        public float getPitch() {
            return pitch_;
        }


        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Wire order is fields 5, 6, 7. An unset orientation and a zero yaw or pitch are left
            // out.
            if (orientation_ != null) {
                output.writeMessage(5, getOrientation());
            }
            if (yaw_ != 0F) {
                output.writeFloat(6, yaw_);
            }
            if (pitch_ != 0F) {
                output.writeFloat(7, pitch_);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            // The nested size counts the quaternion's tag, its length prefix and its own memoized
            // body size.
            if (orientation_ != null) {
                size += CodedOutputStream.computeMessageSize(5, getOrientation());
            }
            if (yaw_ != 0F) {
                size += CodedOutputStream.computeFloatSize(6, yaw_);
            }
            if (pitch_ != 0F) {
                size += CodedOutputStream.computeFloatSize(7, pitch_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a standalone Pose. A Pose nested in an entry is read through getParser instead.
         */
        public static MediaMessages.Pose parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(defaultInstance, data);
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method,
                                 Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Pose();
                }
                case IS_INITIALIZED: {
                    return defaultInstance;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new PoseBuilder();
                }
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    Pose other = (Pose) arg1;
                    // The visitor merges or replaces the nested quaternion and copes with either
                    // side being null.
                    orientation_ = (MediaMessages.Pose.Quaternion) visitor.visitMessage(
                            orientation_, other.orientation_);
                    yaw_ = visitor.visitFloat(yaw_ != 0F, yaw_,
                            other.yaw_ != 0F, other.yaw_);
                    pitch_ = visitor.visitFloat(pitch_ != 0F, pitch_,
                            other.pitch_ != 0F, other.pitch_);
                    if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {

                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input =
                            (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                                // 42 = 5 << 3 | 2, which is field 5, length-delimited. A repeated
                                // occurrence is merged into the earlier orientation through a
                                // builder, as with MediaEntry's pose.
                                case 42: {
                                    MediaMessages.Pose.Quaternion.QuaternionBuilder subBuilder = null;
                                    if (orientation_ != null) {
                                        subBuilder = orientation_.toBuilder();
                                    }
                                    orientation_ = input.readMessage(
                                            MediaMessages.Pose.Quaternion.getParser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(orientation_);
                                        orientation_ = subBuilder.buildPartial();
                                    }
                                    break;
                                }
                                // 53 = 6 << 3 | 5 for yaw and 61 = 7 << 3 | 5 for pitch, both
                                // fixed 32-bit floats.
                                case 53: {
                                    yaw_ = input.readFloat();
                                    break;
                                }
                                case 61: {
                                    pitch_ = input.readFloat();
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException ex) {
                            throw new RuntimeException(ex.setUnfinishedMessage(this));
                        } catch (IOException ex) {
                            throw new RuntimeException(new InvalidProtocolBufferException(
                                    ex.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }
                }
                // Reached from MERGE_FROM_STREAM by falling through once the loop ends.
                case GET_DEFAULT_INSTANCE: {
                    return defaultInstance;
                }
                case GET_PARSER: {
                    if (PARSER == null) {    // Double-checked locking.
                        synchronized (Pose.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<
                                        Pose>(defaultInstance);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }
        private static volatile Parser<Pose> PARSER;

        /**
         * Returns the same shared parser that GET_PARSER builds on first use.
         */
        public static Parser<Pose> getParser() {
            return defaultInstance.getParserForType();
        }
    }


    /**
     * Marker interface only; it declares no accessors of its own.
     */
    public interface PoseOrBuilder extends MessageLiteOrBuilder {
    }
}
