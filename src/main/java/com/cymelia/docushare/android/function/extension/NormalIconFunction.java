/*
 * Maps each FileExtensionType constant to the Android drawable resource ID of its file-type icon.
 * The instance method apply, which fulfils the IconFunction contract, only forwards to the static
 * returnDrawableIcon. Callers can therefore pass an instance wherever an IconFunction is expected,
 * or call the static method directly without creating one. The class keeps no fields, so one
 * instance can be shared freely. The UNKNOWN constant, and any constant without a case of its own,
 * fall through to a generic unknown-file icon.
 */
package com.cymelia.docushare.android.function.extension;

import com.cymelia.docushare.android.R;

public class NormalIconFunction
        implements IconFunction {

    /**
     * Adds no logic of its own. The result for a given type is always the same value that
     * returnDrawableIcon gives for that type.
     */
    @Override
    public Integer apply(final FileExtensionType type) {
        return returnDrawableIcon(type);
    }

    /**
     * Picks the icon with a single switch over the enum, so the lookup is one branch and never
     * allocates beyond boxing the int resource ID. For example, PDF sets icon to
     * R.drawable.ic_mf_filetype2_pdf and breaks out to the return.
     */
    public static Integer returnDrawableIcon(final FileExtensionType type) {
        // Declared final with no initializer. Java's definite-assignment rules then force every
        // branch, including default, to set it exactly once, so a new case that forgets the
        // assignment or assigns twice will not compile.
        final Integer icon;
        // Switching on a null enum reference throws NullPointerException before any case is
        // tested, so the default branch does not cover a null type.
        switch (type) {
            case ARCHIVE: {
                icon = R.drawable.ic_mf_filetype2_zip;
                break;
            }
            case AUDIO: {
                icon = R.drawable.ic_mf_filetype2_audio;
                break;
            }
            case DOCUMENT: {
                icon = R.drawable.ic_mf_filetype2_doc;
                break;
            }
            case IMAGE: {
                icon = R.drawable.ic_mf_filetype2_image;
                break;
            }
            case PDF: {
                icon = R.drawable.ic_mf_filetype2_pdf;
                break;
            }
            // TEXT gets the coloured document drawable, while DOCUMENT above uses the plain
            // document drawable. These two categories share a shape but are told apart by colour.
            case TEXT: {
                icon = R.drawable.ic_mf_filetype2_doc_color;
                break;
            }
            case VIDEO: {
                icon = R.drawable.ic_mf_filetype2_video;
                break;
            }
            case AI:{
                icon = R.drawable.ic_mf_filetype2_ai;
                break;
            }
            case BINARY:{
                icon = R.drawable.ic_mf_filetype2_binarycolor;
                break;
            }
            case CAD:{
                icon = R.drawable.ic_mf_filetype2_cad;
                break;
            }
            case CDR:{
                icon = R.drawable.ic_mf_filetype2_cdr;
                break;
            }
            case CODE:{
                icon = R.drawable.ic_mf_filetype2_codecolor;
                break;
            }
            case DRAWING:{
                icon = R.drawable.ic_mf_filetype2_drawing;
                break;
            }
            case EML:{
                icon = R.drawable.ic_mf_filetype2_eml;
                break;
            }
            case EPS:{
                icon = R.drawable.ic_mf_filetype2_eps;
                break;
            }
            case FLA:{
                icon = R.drawable.ic_mf_filetype2_fla;
                break;
            }
            // HEIC reuses the generic image drawable that the IMAGE case also returns. JPG and PNG
            // below each get a format-specific icon instead.
            case HEIC:{
                icon = R.drawable.ic_mf_filetype2_image;
                break;
            }
            case HTML:{
                icon = R.drawable.ic_mf_filetype2_html;
                break;
            }
            case INDD:{
                icon = R.drawable.ic_mf_filetype2_indd;
                break;
            }
            // Whether a JPEG file shows this icon or the generic image one depends only on which
            // constant the caller passes in. JPG and IMAGE are separate cases here, and this
            // method never converts one into the other.
            case JPG:{
                icon = R.drawable.ic_mf_filetype2_jpg;
                break;
            }
            case MDB:{
                icon = R.drawable.ic_mf_filetype2_mdb;
                break;
            }
            case MOV:{
                icon = R.drawable.ic_mf_filetype2_mov;
                break;
            }
            case MPP:{
                icon = R.drawable.ic_mf_filetype2_mpp;
                break;
            }
            case OBD:{
                icon = R.drawable.ic_mf_filetype2_obd;
                break;
            }
            case ONE:{
                icon = R.drawable.ic_mf_filetype2_one;
                break;
            }
            case PAGE:{
                icon = R.drawable.ic_mf_filetype2_page;
                break;
            }
            case PNG:{
                icon = R.drawable.ic_mf_filetype2_png;
                break;
            }
            case PPT:{
                icon = R.drawable.ic_mf_filetype2_ppt;
                break;
            }
            case PRS:{
                icon = R.drawable.ic_mf_filetype2_prs;
                break;
            }
            case PS:{
                icon = R.drawable.ic_mf_filetype2_ps;
                break;
            }
            case PSD:{
                icon = R.drawable.ic_mf_filetype2_psd;
                break;
            }
            case PST:{
                icon = R.drawable.ic_mf_filetype2_pst;
                break;
            }
            case PUB:{
                icon = R.drawable.ic_mf_filetype2_pub;
                break;
            }
            case QWP:{
                icon = R.drawable.ic_mf_filetype2_qwp;
                break;
            }
            case RDO:{
                icon = R.drawable.ic_mf_filetype2_rdo;
                break;
            }
            case SHW:{
                icon = R.drawable.ic_mf_filetype2_shw;
                break;
            }
            case SPREADSHEET:{
                icon = R.drawable.ic_mf_filetype2_spreadsheet;
                break;
            }
            case SWG:{
                icon = R.drawable.ic_mf_filetype2_swg;
                break;
            }
            case THMX:{
                icon = R.drawable.ic_mf_filetype2_thmx;
                break;
            }
            case VSD:{
                icon = R.drawable.ic_mf_filetype2_vsd;
                break;
            }
            case WPD:{
                icon = R.drawable.ic_mf_filetype2_wpd;
                break;
            }
            case XBD:{
                icon = R.drawable.ic_mf_filetype2_xbd;
                break;
            }
            case XCT:{
                icon = R.drawable.ic_mf_filetype2_xct;
                break;
            }
            case XDW:{
                icon = R.drawable.ic_mf_filetype2_xdw;
                break;
            }
            case XLSX:{
                icon = R.drawable.ic_mf_filetype2_xlsx;
                break;
            }
            case AEP:{
                icon = R.drawable.ic_mf_filetype2_aep;
                break;
            }
            case FXP:{
                icon = R.drawable.ic_mf_filetype2_fxp;
                break;
            }
            case KEY:{
                icon = R.drawable.ic_mf_filetype2_key;
                break;
            }
            case NUMBERS:{
                icon = R.drawable.ic_mf_filetype2_numbers;
                break;
            }
            case ODG:{
                icon = R.drawable.ic_mf_filetype2_odg;
                break;
            }
            case ODP:{
                icon = R.drawable.ic_mf_filetype2_odp;
                break;
            }
            case ODS:{
                icon = R.drawable.ic_mf_filetype2_ods;
                break;
            }
            case ODT:{
                icon = R.drawable.ic_mf_filetype2_odt;
                break;
            }
            case PAGES:{
                icon = R.drawable.ic_mf_filetype2_pages;
                break;
            }
            case PPJ:{
                icon = R.drawable.ic_mf_filetype2_ppj;
                break;
            }
            case SWF: {
                icon = R.drawable.ic_mf_filetype2_swf;
                break;
            }
            // UNKNOWN is listed explicitly and has no body, so it runs into default. Default also
            // catches any constant that has no case of its own above, so such a constant gets the
            // unknown-file icon rather than a compile error.
            case UNKNOWN:
            default: {
                //For unknown type
                icon = R.drawable.ic_mf_filetype2_unknown;
            }
        }
        // Every path assigns a drawable ID before reaching here, so a non-null type always yields
        // a non-null Integer. A null type never gets here, because the switch throws first.
        return icon;
    }
}
